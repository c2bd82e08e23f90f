package com.evtevan.navigation.ian.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import i.a.a.e.a_2;
import i.a.a.e.c_2;

/**
 * rootView is set only between onCreateView and onDestroyView, so view lookups outside that span
 * return null.
 */
public final class ViewFinderTrafficEventDialog extends TrafficEventDialog implements a_2 {

    private final c_2 injector = new c_2();
    private View rootView;

    @Override
    public <T extends View> T f(int id) {
        return rootView == null ? null : rootView.findViewById(id);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // install this dialog's notifier while the superclass is created, then restore the previous one
        c_2 previousInjector = c_2.c(injector);
        inject(savedInstanceState);
        super.onCreate(savedInstanceState);
        c_2.c(previousInjector);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (rootView = super.onCreateView(inflater, container, savedInstanceState));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This is cleared so the destroyed view hierarchy is not held and lookups return null.
        rootView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated, when rootView is already set.
        injector.a(this);
    }

    private void inject(Bundle savedInstanceState) {

    }
}
