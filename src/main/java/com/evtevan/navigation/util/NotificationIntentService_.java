/*
 * Creates both inherited preference objects when the service starts, using the service as their
 * context.
 */
package com.evtevan.navigation.util;

public final class NotificationIntentService_
  extends BaseIntentService
{
  private void initServices() {
    sessionPreferences = new com.evtevan.navigation.ian.SessionPreferences(this);
    trackSessionPreferences = new com.evtevan.navigation.preferences.TrackSessionPreferences(this);
  }
  
  @Override
  public void onCreate() {
    // Runs before super.onCreate, so the preferences already exist once the base class's startup
    // code runs.
    initServices();
    super.onCreate();
  }
}
