package com.evtevan.navigation.util;

import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.settings.DistanceUnit;

/**
 * Converts meter-based values into the unit chosen in settings. settings must be assigned before
 * any instance method runs, or it throws a NullPointerException.
 */
public class DistanceConverter {
    SettingsPreferences settings;

    /**
     * Great-circle distance in km on a sphere of radius 6371 km; e.g. (0,0) to (1,0), one degree
     * of latitude, gives about 111.2 km.
     */
    public static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = toRadians(lat2 - lat1);
        double dLng = toRadians(lng2 - lng1);
        double a = (Math.sin(dLat/2) * Math.sin(dLat/2)) + (Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin((dLng / 2)));
        return (Math.atan2(Math.sqrt(a), Math.sqrt(1.0d - a)) * 2.0d) * 6371.0d;
    }

    /**
     * Kilometers for metric, miles for either imperial setting; e.g. 1609.344 m gives 1.0 mile.
     * Any other unit throws IllegalArgumentException.
     */
    public double toLongDistance(double distanceInMeters) {
        DistanceUnit unit = getDistanceUnit();
        // only support different long distances for imperial system. Otherwise assume it is metric distances
        switch (unit) {
            case KILOMETERS:
                return metersToKilometers(distanceInMeters);
            case MILES_YD:
            case MILES_FT:
                return metersToMiles(distanceInMeters);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Meters stay meters for metric; e.g. 100 m gives about 109.4 yd or 328.1 ft.
     */
    public double toShortDistance(double distanceInMeters) {
        DistanceUnit unit = getDistanceUnit();
        switch(unit){
            case KILOMETERS:
                return distanceInMeters;
            case MILES_YD:
                return metersToYards(distanceInMeters);
            case MILES_FT:
                return metersToFeet(distanceInMeters);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * E.g. 10 m/s gives 36 km/h, or about 22.37 mph.
     */
    public double toSpeedUnit(double speedInMetersPerSecond) {
        DistanceUnit unit = getDistanceUnit();
        // only support different speed units for imperial system. Otherwise assume it is metric distances
        switch(unit){
            case KILOMETERS:
                return metersPerSecondToKmh(speedInMetersPerSecond);
            case MILES_YD:
            case MILES_FT:
                return metersPerSecondToMph(speedInMetersPerSecond);
            default:
                throw new IllegalArgumentException();
        }
    }

    public DistanceUnit getDistanceUnit() {
        // The stored value is used as an index into DistanceUnit.values(), so the enum order must
        // match the stored values; an out-of-range value throws ArrayIndexOutOfBoundsException.
        return DistanceUnit.values()[this.settings.getDistanceUnit().get().intValue()];
    }

    /**
     * Converts from degrees to radians
     *
     * @param valueInDegrees Input value in degrees
     *
     * @return Value in radians
     */
    private static double toRadians(double valueInDegrees) {
        return valueInDegrees * (Math.PI / 180.0f);
    }

    /**
     * Converts from meters to kilometers
     *
     * @param valueInMeters Input value in meters
     *
     * @return Converted in kilometers
     */
    private static double metersToKilometers(double valueInMeters) {
        return valueInMeters / 1000.0d;
    }

    /**
     * Converts from meters to miles
     *
     * @param valueInMeters Input value in meters
     *
     * @return Converted in miles
     */
    private static double metersToMiles(double valueInMeters) {
        return valueInMeters / 1609.344d;
    }

    /**
     * Converts from meters to feet
     *
     * @param valueInMeters Input value in meters
     *
     * @return Converted in feet
     */
    private static double metersToFeet(double valueInMeters) {
        return valueInMeters / 0.3048;
    }

    /**
     * Converts from meters to yards
     *
     * @param valueInMeters Input value in meters
     *
     * @return Converted in yards
     */
    private static double metersToYards(double valueInMeters) {
        return valueInMeters / 0.9144;
    }

    /**
     * Converts from meters per second to kilometers per hour
     *
     * @param valueInMetersPerSecond Input value in meters per second
     *
     * @return Converted in kilometers per hour
     */
    private static double metersPerSecondToKmh(double valueInMetersPerSecond) {
        return valueInMetersPerSecond * 3.6d;
    }

    /**
     * Converts from meters per second to miles per hour
     *
     * @param valueInMetersPerSecond Input value in meters per second
     *
     * @return Converted in miles per hour
     */
    private static double metersPerSecondToMph(double valueInMetersPerSecond) {
        // 0.000621371192 miles per meter times 3600 s per hour, about 2.2369 mph per m/s.
        return valueInMetersPerSecond * 0.000621371192d * 3600.0d;
    }
}
