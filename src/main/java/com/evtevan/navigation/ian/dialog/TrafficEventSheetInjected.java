package com.evtevan.navigation.ian.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import i.a.a.e.a_2;
import i.a.a.e.c_2;

/**
 * Same view keeping and injector switching as RouteSettingsSheetInjected. initInjector does
 * nothing here. f returns null while no view exists.
 */
public final class TrafficEventSheetInjected extends TrafficEventSheet implements a_2 {
  private View contentView;
  private final c_2 injector = new c_2();
  
  private void initInjector(Bundle savedInstanceState) {
  }
  
  @Override
  public <T extends View> T f(int id) {
    return contentView == null ? null : contentView.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    final c_2 previousInjector = c_2.c(injector);
    initInjector(savedInstanceState);
    super.onCreate(savedInstanceState);
    c_2.c(previousInjector);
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
    contentView = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    injector.a(this);
  }
}
