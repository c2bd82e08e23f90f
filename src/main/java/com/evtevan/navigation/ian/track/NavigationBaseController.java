package com.evtevan.navigation.ian.track;

import com.evtevan.navigation.ian.NavigationActivity;

/**
 * Base of the controllers that work for the navigation screen. A controller is bound to one
 * activity at a time; getActivity() answers null before bind and after release, and the
 * controllers skip their screen work then.
 */
public abstract class NavigationBaseController {

    private NavigationActivity activity;

    public void bind(NavigationActivity activity) {
        this.activity = activity;
    }

    public NavigationActivity getActivity() {
        return activity;
    }

    /**
     * Drops the broadcast receivers a controller registered while bound.
     */
    public void unregisterReceivers() {
    }

    /**
     * Leaves the map: a controller takes its objects off the map and stops its pending work.
     */
    public void onStop() {
    }

    /**
     * Ends what the controller runs for the screen, before the activity goes.
     */
    public void onDestroy() {
    }

    /**
     * Called when the activity is destroyed: the controller stops, lets go of its receivers and
     * forgets the activity.
     */
    public void release() {
        unregisterReceivers();
        onStop();
        onDestroy();
        activity = null;
    }
}
