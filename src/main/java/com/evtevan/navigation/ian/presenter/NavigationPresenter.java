package com.evtevan.navigation.ian.presenter;

import com.evtevan.navigation.ian.NavigationActivity;
import com.evtevan.navigation.ian.controllers.navigation.NavigationMethod;
import com.evtevan.navigation.objects.Trackpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * What the navigation screen asks of its map. Work that needs the map view waits in
 * pendingCallbacks until notifyViewLoaded; from then on it runs at once, on the calling thread.
 */
public abstract class NavigationPresenter {

    /**
     * Work to run once the map view has loaded.
     */
    public interface ViewLoadedListener {
        void onViewLoaded();
    }

    public NavigationActivity activity;

    /**
     * Waiting work in the order it was queued; emptied by notifyViewLoaded.
     */
    protected final List<ViewLoadedListener> pendingCallbacks = new ArrayList<>();

    private boolean viewLoaded = false;

    public NavigationPresenter(NavigationActivity activity) {
        this.activity = activity;
    }

    public void whenViewLoaded(ViewLoadedListener listener) {
        if (viewLoaded) {
            listener.onViewLoaded();
        } else {
            pendingCallbacks.add(listener);
        }
    }

    /**
     * Marks the view loaded and runs the waiting work in order. Work queued while it runs is run
     * at once.
     */
    protected void notifyViewLoaded() {
        viewLoaded = true;
        List<ViewLoadedListener> waiting = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (ViewLoadedListener listener : waiting) {
            listener.onViewLoaded();
        }
    }

    public abstract void setPosition(double lat, double lon);

    public abstract void startNavigation();

    public abstract void setNavigationMethod(NavigationMethod method);

    public abstract void stopNavigation();

    public abstract void pauseNavigation();

    public abstract void resumeNavigation();

    public abstract void recenter();

    public abstract void showOverview();

    public abstract void showTrack(List<Trackpoint> trackpoints);
}
