/*
 * Service built on TrackingService. In onCreate it assigns the session and settings preferences,
 * the notification manager, the route database, the location source and the distance converter,
 * all before TrackingService's own onCreate runs. ServiceBuilder creates an intent that targets
 * this class.
 */
package com.evtevan.navigation;

import android.app.NotificationManager;
import android.content.Context;

import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.TrackSessionPreferences;
import com.evtevan.navigation.util.LocationSourceFactory;
import com.evtevan.navigation.util.PreferenceDistanceConverter;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class TrackingService_
    extends TrackingService
{


    
    /**
     * Runs before super.onCreate, so the superclass onCreate finds every one of these fields set.
     * The system service is cast to NotificationManager.
     */
    private void init_() {
        session = new TrackSessionPreferences(this);
        preferences = new SettingsPreferences(this);
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        database = SharedRouteDatabase.getInstance(this);
        locationTracker = LocationSourceFactory.getInstance(this);
        geoUtils = PreferenceDistanceConverter.create(this);
    }

    /**
     * Returns a builder for an intent that starts this service from the given context.
     */
    public static ServiceBuilder createBuilder(Context context) {
        return new ServiceBuilder(context);
    }

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    public static class ServiceBuilder
        extends ServiceIntentBuilder <ServiceBuilder>
    {


        public ServiceBuilder(Context context) {
            super(context, TrackingService_.class);
        }

    }

}
