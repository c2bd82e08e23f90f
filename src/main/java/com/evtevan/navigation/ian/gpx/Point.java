package com.evtevan.navigation.ian.gpx;

/**
 * A single point with a latitude and longitude.
 */
public interface Point {

    /**
     * @return the latitude coordinate of this point
     */
    double getLat();

    /**
     * @return the longitude coordinate of this point
     */
    double getLon();
}
