/*
 * Subclass that adds view lookup and change notification through OnViewChangedNotifier. It keeps
 * the root view returned by onCreateView for internalFindViewById. Once the view exists, it
 * notifies the listeners registered with its notifier and passes itself as the HasViews source.
 */
package com.evtevan.navigation.ian.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ViewFinderTrafficEventDialog extends TrafficEventDialog implements HasViews {

    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    private View rootView;

    /**
     * Returns null before onCreateView and after onDestroyView, when rootView is unset.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // install this dialog's notifier while the superclass is created, then restore the previous one
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        inject(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (rootView = super.onCreateView(inflater, container, savedInstanceState));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference makes lookups return null instead of reaching into a destroyed
        // view.
        rootView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification fires after the superclass has finished, so listeners can find views
        // through internalFindViewById.
        injector.notifyViewChanged(this);
    }

    private void inject(Bundle savedInstanceState) {

    }
}
