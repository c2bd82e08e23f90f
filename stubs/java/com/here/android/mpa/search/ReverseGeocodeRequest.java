// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the address at a coordinate, which is
// the address of the nearest of the stand-in's places within 50 km (NOT_FOUND beyond).
package com.here.android.mpa.search;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.Locale;

public class ReverseGeocodeRequest {
    private static final double MAX_DISTANCE = 50000;

    private final GeoCoordinate coordinate;
    private Locale locale = Locale.getDefault();

    public ReverseGeocodeRequest(GeoCoordinate coordinate) {
        if (coordinate == null || !coordinate.isValid()) {
            throw new IllegalArgumentException("invalid coordinate " + coordinate);
        }
        this.coordinate = coordinate;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /** Answers on the main looper. */
    public ErrorCode execute(final ResultListener<Location> listener) {
        Places.Place nearest = null;
        double best = MAX_DISTANCE;
        for (Places.Place place : Places.all()) {
            double d = coordinate.distanceTo(place.position);
            if (d <= best) {
                best = d;
                nearest = place;
            }
        }
        final Location location = nearest != null ? new Location(nearest.address) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(location, location != null ? ErrorCode.NONE : ErrorCode.NOT_FOUND);
            }
        });
        return ErrorCode.NONE;
    }
}
