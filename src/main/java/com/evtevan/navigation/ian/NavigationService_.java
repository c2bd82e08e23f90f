/*
 * Subclass of NavigationService that assigns its session preferences and notification manager when
 * the service is created, plus a builder for intents that start it.
 */
package com.evtevan.navigation.ian;

import android.app.NotificationManager;
import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class NavigationService_
    extends NavigationService
{


    @Override
    public void onCreate() {
        // The fields are filled before super.onCreate so that the superclass's onCreate can
        // already use them.
        initFields();
        super.onCreate();
    }

    private void initFields() {
        preferences = new SessionPreferences(this);
        notificationManager = ((NotificationManager) getSystemService("notification"));
    }

    public static NavigationService_.ServiceBuilder createBuilder(Context context) {
        return new NavigationService_.ServiceBuilder(context);
    }

    /**
     * Intents built here target NavigationService_, so the initialisation above runs.
     */
    public static class ServiceBuilder
        extends ServiceIntentBuilder<NavigationService_.ServiceBuilder>
    {


        public ServiceBuilder(Context context) {
            super(context, NavigationService_.class);
        }

    }

}
