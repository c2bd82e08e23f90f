// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): listeners held weakly, as the app
// hands them over, shared by the stand-in's positioning and guidance (not part of the app's calls).
package com.here.android.mpa.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class WeakListeners<T> {
    private final List<WeakReference<T>> refs = new ArrayList<>();

    public void add(WeakReference<T> ref) {
        refs.add(ref);
    }

    /** Drops the listener and any that were collected. */
    public void remove(T listener) {
        for (int i = refs.size() - 1; i >= 0; i--) {
            T l = refs.get(i).get();
            if (l == null || l == listener) {
                refs.remove(i);
            }
        }
    }

    /** The listeners not collected yet, in the order they were added. */
    public List<T> live() {
        List<T> result = new ArrayList<>();
        for (int i = refs.size() - 1; i >= 0; i--) {
            T l = refs.get(i).get();
            if (l == null) {
                refs.remove(i);
            } else {
                result.add(0, l);
            }
        }
        return result;
    }
}
