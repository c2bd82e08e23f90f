package com.evtevan.navigation.util;

public class SunTimes {
    private static final float DAY_IN_MILIS = 8.64E7f;
    public long sunriseMillis;
    public long sunsetMillis;
    // 0 means day, 1 means night
    public int polarStatus;

    /**
     * Results go into the public fields, so each call overwrites the previous one. Read the fields
     * before calling again.
     */
    public void computeFor(long dateTimeEpochMillis, double lat, double lon) {
        // days since 2000-01-01 12:00 UTC
        float daysSince2000 = (dateTimeEpochMillis - 946728000000L) / DAY_IN_MILIS;
        float meanAnomaly = 0.01720197f * daysSince2000 + 6.24006f;
        double meanAnomalyRad = meanAnomaly;
        // ecliptic longitude of the sun in radians
        double sunLongRad = Math.sin(meanAnomalyRad) * 0.03341960161924362d + meanAnomalyRad
                + Math.sin(2.0f * meanAnomaly) * 0.00034906598739326d
                + Math.sin(meanAnomaly * 3.0f) * 5.236000106378924E-6d + 1.796593063d + 3.141592653589793d;
        double lonOffset = -lon / 360.0d;
        double solarTransitFraction = Math.round(daysSince2000 - 9.0E-4f - lonOffset) + 9.0E-4f + lonOffset
                + Math.sin(meanAnomalyRad) * 0.0053d + Math.sin(2.0d * sunLongRad) * -0.0069d;
        double declination = Math.asin(Math.sin(sunLongRad) * Math.sin(0.4092797040939331d));
        double latRad = 0.01745329238474369d * lat;
        double cosHourAngle = (Math.sin(-0.10471975803375244d) - Math.sin(latRad) * Math.sin(declination))
                / (Math.cos(latRad) * Math.cos(declination));
        // cosHourAngle outside -1..1 means acos is undefined. Both times are then -1 and only
        // polarStatus carries the result.
        if (cosHourAngle >= 1.0d) {
            // the sun never rises
            this.polarStatus = 1;
            this.sunriseMillis = -1L;
            this.sunsetMillis = -1L;
        } else if (cosHourAngle <= -1.0d) {
            // the sun never sets
            this.polarStatus = 0;
            this.sunriseMillis = -1L;
            this.sunsetMillis = -1L;
        } else {
            // The hour angle is kept as a fraction of a day, so multiplying by DAY_IN_MILIS turns
            // it into milliseconds.
            double hourAngleFraction = (float) (Math.acos(cosHourAngle) / 6.283185307179586d);
            this.sunriseMillis = Math.round((solarTransitFraction - hourAngleFraction) * DAY_IN_MILIS) + 946728000000L;
            this.sunsetMillis = Math.round((solarTransitFraction + hourAngleFraction) * DAY_IN_MILIS) + 946728000000L;
            // polarStatus here is 1 when the sunrise time is at or after the given moment, or the
            // sunset time is at or before it. Otherwise it is 0.
            this.polarStatus = (this.sunriseMillis >= dateTimeEpochMillis || this.sunsetMillis <= dateTimeEpochMillis) ? 1 : 0;
        }
    }
}
