/*
 * Runs when the map is ready and attaches a one-shot LayoutChangeListener to the map fragment's
 * view. If requestLayout is set it forces a layout pass so the listener fires soon; if the view is
 * null nothing is attached.
 */
package com.evtevan.navigation.ian.presenter;

class ViewLoadedTask implements NavigationPresenter.ViewLoadedListener {
    final RouteDrawTask task;

    ViewLoadedTask(RouteDrawTask task) {
        this.task = task;
    }

    @Override
    public void onViewLoaded() {
        if (task.controller.mapFragment.getView() != null) {
            task.controller.mapFragment.getView().addOnLayoutChangeListener(new LayoutChangeListener(this));

            if (task.requestLayout) {
                task.controller.mapFragment.getView().requestLayout();
            }
        }
    }
}
