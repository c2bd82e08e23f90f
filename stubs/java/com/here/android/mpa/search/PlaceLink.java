// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a place in a search answer.
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

public class PlaceLink extends DiscoveryResult {
    private final GeoCoordinate position;
    private final double distance;

    PlaceLink(Places.Place place, double distance) {
        super(place.name, place.address.getStreet() + "<br/>" + place.address.getCity(), ResultType.PLACE);
        this.position = place.position;
        this.distance = distance;
    }

    public GeoCoordinate getPosition() {
        return position;
    }

    /** Metres from the search centre, 0 for a search without one. */
    public double getDistance() {
        return distance;
    }
}
