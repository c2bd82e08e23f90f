// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): positioning, fed by Android's
// LocationManager on the main looper. The stand-in has no road data, so there is no road element.
package com.here.android.mpa.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

public class PositioningManager {
    public enum LocationMethod { NONE, GPS, NETWORK, GPS_NETWORK }

    public enum LocationStatus { AVAILABLE, OUT_OF_SERVICE }

    public enum LogType { RAW }

    public interface OnPositionChangedListener {
        void onPositionUpdated(LocationMethod method, GeoPosition position, boolean isMapMatched);

        void onPositionFixChanged(LocationMethod method, LocationStatus status);
    }

    private static PositioningManager instance;

    private final WeakListeners<OnPositionChangedListener> listeners = new WeakListeners<>();
    private EnumSet<LogType> logType = EnumSet.noneOf(LogType.class);
    private LocationMethod method = LocationMethod.NONE;
    private GeoPosition position;
    private GeoPosition lastKnown;
    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (logType.contains(LogType.RAW)) {
                Log.d("PositioningManager", "raw " + location);
            }
            LocationMethod source = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? LocationMethod.GPS : LocationMethod.NETWORK;
            update(source, new GeoPosition(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            fixChanged(LocationStatus.AVAILABLE);
        }

        @Override
        public void onProviderDisabled(String provider) {
            fixChanged(LocationStatus.OUT_OF_SERVICE);
        }
    };

    private PositioningManager() {
    }

    public static synchronized PositioningManager getInstance() {
        if (instance == null) {
            instance = new PositioningManager();
        }
        return instance;
    }

    /** Starts location updates; false without a context, location service or permission. */
    public boolean start(LocationMethod locationMethod) {
        Context context = MapEngine.getAppContext();
        if (context == null) {
            return false;
        }
        stop();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        boolean requested = false;
        try {
            if (locationMethod == LocationMethod.GPS || locationMethod == LocationMethod.GPS_NETWORK) {
                requested |= request(LocationManager.GPS_PROVIDER);
            }
            if (locationMethod == LocationMethod.NETWORK || locationMethod == LocationMethod.GPS_NETWORK) {
                requested |= request(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            Log.w("PositioningManager", "no location permission", e);
            locationManager.removeUpdates(locationListener);
            return false;
        }
        if (requested) {
            method = locationMethod;
        }
        return requested;
    }

    private boolean request(String provider) {
        if (!locationManager.getAllProviders().contains(provider)) {
            return false;
        }
        locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
        return true;
    }

    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        method = LocationMethod.NONE;
        position = null;
    }

    public boolean isActive() {
        return method != LocationMethod.NONE;
    }

    public void addListener(WeakReference<OnPositionChangedListener> listener) {
        listeners.add(listener);
    }

    public void removeListener(OnPositionChangedListener listener) {
        listeners.remove(listener);
    }

    /** The fix of the running session, or null before the first one. */
    public GeoPosition getPosition() {
        return position;
    }

    public boolean hasValidPosition() {
        return position != null && position.isValid();
    }

    /** The latest fix, else the newest last-known location of the device's providers. */
    public GeoPosition getLastKnownPosition() {
        if (lastKnown != null) {
            return lastKnown;
        }
        Context context = MapEngine.getAppContext();
        LocationManager manager = context != null ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best != null ? new GeoPosition(best) : null;
    }

    /** Always null: the stand-in has no road network to match positions to. */
    public RoadElement getRoadElement() {
        return null;
    }

    public EnumSet<LogType> getLogType() {
        return EnumSet.copyOf(logType);
    }

    public void setLogType(EnumSet<LogType> types) {
        logType = types.isEmpty() ? EnumSet.noneOf(LogType.class) : EnumSet.copyOf(types);
    }

    /**
     * Stand-in only: hands a position to the session as if it came from the device (the guidance
     * simulation uses this).
     */
    public void update(LocationMethod source, GeoPosition newPosition) {
        position = newPosition;
        lastKnown = newPosition;
        for (OnPositionChangedListener l : listeners.live()) {
            // isMapMatched is always false here, since the stub snaps no position to a road; the
            // HERE SDK reports true for positions it has map-matched.
            l.onPositionUpdated(source, newPosition, false);
        }
    }

    private void fixChanged(LocationStatus status) {
        for (OnPositionChangedListener l : listeners.live()) {
            l.onPositionFixChanged(method, status);
        }
    }
}
