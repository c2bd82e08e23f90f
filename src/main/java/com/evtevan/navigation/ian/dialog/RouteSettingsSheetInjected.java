package com.evtevan.navigation.ian.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtevan.navigation.ian.controllers.navigation.routewaypoints.NavigationStartLocation;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.preferences.SettingsPreferences;

import i.a.a.e.a_2;
import i.a.a.e.c_2;

/**
 * Keeps the view returned by onCreateView until onDestroyView, so f(id) can look up views. Outside
 * that window f returns null.
 */
public final class RouteSettingsSheetInjected extends RouteSettingsSheet implements a_2 {
  private View contentView;
  private final c_2 injector = new c_2();
  
  private void initSheetHelper(Bundle savedInstanceState) {
        // Created before super.onCreate, so it exists for the rest of the lifecycle.
        sheetHelper = new SettingsPreferences(getActivity());
    }

  
  @Override
  public <T extends View> T f(int id) {
    return contentView == null ? null : contentView.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The value returned by c_2.c is handed back to it after super.onCreate, which restores
    // whatever was current before.
    final c_2 previousInjector = c_2.c(injector);
    initSheetHelper(savedInstanceState);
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

  @Override
  void showNumberPicker() {
    // The base methods below run only through the Runnable handed to b_2.d with delay 0L. They are
    // never called directly here.
    i.a.a.b_2.d("", new Runnable() { @Override public void run() {
      RouteSettingsSheetInjected.super.showNumberPicker();
    } }, 0L);
  }

  @Override
  void updateModeButtons(final Route.Mode mode) {
    i.a.a.b_2.d("", new Runnable() { @Override public void run() {
      RouteSettingsSheetInjected.super.updateModeButtons(mode);
    } }, 0L);
  }

  @Override
  void updateStartPointText(final NavigationStartLocation location) {
    i.a.a.b_2.d("", new Runnable() { @Override public void run() {
      RouteSettingsSheetInjected.super.updateStartPointText(location);
    } }, 0L);
  }
}
