package com.evtevan.navigation.ian.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtevan.navigation.ian.controllers.navigation.routewaypoints.NavigationStartLocation;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.preferences.SettingsPreferences;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Keeps the view returned by onCreateView until onDestroyView, so internalFindViewById(id) can look up views. Outside
 * that window internalFindViewById returns null.
 */
public final class RouteSettingsSheetInjected extends RouteSettingsSheet implements HasViews {
  private View contentView;
  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
  
  private void initSheetHelper(Bundle savedInstanceState) {
        // Created before super.onCreate, so it exists for the rest of the lifecycle.
        sheetHelper = new SettingsPreferences(getActivity());
    }

  
  @Override
  public <T extends View> T internalFindViewById(int id) {
    return contentView == null ? null : contentView.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The value returned by OnViewChangedNotifier.replaceNotifier is handed back to it after super.onCreate, which restores
    // whatever was current before.
    final OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
    initSheetHelper(savedInstanceState);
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
    contentView = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    injector.notifyViewChanged(this);
  }

  @Override
  void showNumberPicker() {
    // The base methods below run only through the Runnable handed to UiThreadExecutor.runTask with delay 0L. They are
    // never called directly here.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() { @Override public void run() {
      RouteSettingsSheetInjected.super.showNumberPicker();
    } }, 0L);
  }

  @Override
  void updateModeButtons(final Route.Mode mode) {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() { @Override public void run() {
      RouteSettingsSheetInjected.super.updateModeButtons(mode);
    } }, 0L);
  }

  @Override
  void updateStartPointText(final NavigationStartLocation location) {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() { @Override public void run() {
      RouteSettingsSheetInjected.super.updateStartPointText(location);
    } }, 0L);
  }
}
