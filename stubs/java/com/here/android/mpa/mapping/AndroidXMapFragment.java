// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the map fragment. An androidx Fragment
// whose view is a plain, empty view: it reports its size to the Map and its touches to MapGesture, and
// draws nothing.
package com.here.android.mpa.mapping;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The view is an empty FrameLayout, so nothing renders. Render listeners hear only onSizeChanged
 * on a layout that changes the size, and onGraphicsDetached when the view is destroyed; the
 * per-frame draw callbacks that the SDK sends never come.
 */
public class AndroidXMapFragment extends Fragment {
    private Map map;
    private MapGesture mapGesture;
    private PositionIndicator positionIndicator;
    private final List<OnMapRenderListener> renderListeners = new ArrayList<>();
    private int viewWidth;
    private int viewHeight;

    public AndroidXMapFragment() {
    }

    /** Starts the engine with the fragment's own context; the fragment must be attached. */
    public void init(OnEngineInitListener listener) {
        Context context = getContext();
        if (context == null) {
            context = MapEngine.getAppContext();
        }
        init(context != null ? new ApplicationContext(context) : null, listener);
    }

    /** Starts the engine; the map, gestures and position indicator exist once it reports NONE. */
    public void init(ApplicationContext context, final OnEngineInitListener listener) {
        MapEngine.getInstance().init(context, new OnEngineInitListener() {
            @Override
            public void onEngineInitializationCompleted(Error error) {
                if (error == Error.NONE && map == null) {
                    map = new Map();
                    map.setSize(viewWidth, viewHeight);
                    mapGesture = new MapGesture(map);
                    positionIndicator = new PositionIndicator();
                }
                if (listener != null) {
                    listener.onEngineInitializationCompleted(error);
                }
            }
        });
    }

    public Map getMap() {
        return map;
    }

    public MapGesture getMapGesture() {
        return mapGesture;
    }

    public PositionIndicator getPositionIndicator() {
        return positionIndicator;
    }

    public void addOnMapRenderListener(OnMapRenderListener listener) {
        if (!renderListeners.contains(listener)) {
            renderListeners.add(listener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout view = new FrameLayout(inflater.getContext());
        view.setClickable(true);
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right - left, height = bottom - top;
                if (width != viewWidth || height != viewHeight) {
                    viewWidth = width;
                    viewHeight = height;
                    if (map != null) {
                        map.setSize(width, height);
                    }
                    for (OnMapRenderListener l : new ArrayList<>(renderListeners)) {
                        l.onSizeChanged(width, height);
                    }
                }
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mapGesture != null && mapGesture.onTouchEvent(v.getContext(), event);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        for (OnMapRenderListener l : new ArrayList<>(renderListeners)) {
            l.onGraphicsDetached();
        }
        super.onDestroyView();
    }
}
