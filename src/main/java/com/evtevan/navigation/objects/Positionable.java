package com.evtevan.navigation.objects;

/**
 * An interface that causes an object to be positionable on a map.
 *
 */
public interface Positionable {
    /**
     * Get this object's stored latitude.
     */
    public double getLatitude();

    /**
     * Get this object's stored longitude.
     */
    public double getLongitude();
}
