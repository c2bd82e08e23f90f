package com.evtevan.navigation.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Device location from the GPS and network providers. While updates run the providers keep
 * delivering fixes; getLocation answers the newest fix known, or null before any.
 */
public class LocationSource implements LocationListener {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    protected Context context;

    private volatile Location lastLocation;
    private boolean updating = false;

    private LocationManager getManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Fixes arrive on the main thread, so callers may poll getLocation from any thread.
     */
    public synchronized void startUpdates() {
        if (updating) {
            return;
        }
        LocationManager manager = getManager();
        try {
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
                }
            }
            updating = true;
        } catch (SecurityException e) {
            Log.w("LocationSource", "No location permission", e);
        }
    }

    public synchronized void stopUpdates() {
        getManager().removeUpdates(this);
        updating = false;
    }

    public Location getLocation() {
        Location best = lastLocation;
        LocationManager manager = getManager();
        for (String provider : PROVIDERS) {
            try {
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (best == null || known.getTime() > best.getTime())) {
                    best = known;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // Provider not usable: the other one may still answer
            }
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
