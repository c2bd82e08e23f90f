/*
 * Extends TrafficEventSheet to hold the fragment's view for lookups by id. It notifies its own
 * OnViewChangedNotifier once that view exists.
 */
package com.evtevan.navigation.ian.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Same view keeping and injector switching as RouteSettingsSheetInjected. initInjector does
 * nothing here. internalFindViewById returns null while no view exists.
 */
public final class TrafficEventSheetInjected extends TrafficEventSheet implements HasViews {
  private View contentView;
  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
  
  private void initInjector(Bundle savedInstanceState) {
  }
  
  @Override
  public <T extends View> T internalFindViewById(int id) {
    return contentView == null ? null : contentView.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This fragment's notifier is swapped in only for the base onCreate, and the previous one is
    // put back afterwards, so the swap ends with the call.
    final OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
    initInjector(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousInjector);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    contentView = super.onCreateView(inflater, container, savedInstanceState);
    return contentView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cleared after the base teardown, so lookups stop finding views of a destroyed view.
    contentView = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Fires after the base onViewCreated, by which time onCreateView has stored the view.
    injector.notifyViewChanged(this);
  }
}
