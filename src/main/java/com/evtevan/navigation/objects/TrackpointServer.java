/*
 * Trackpoint in the server's JSON shape, with capitalised keys and Start as an int, turned into a
 * Trackpoint by toTrackpoint. The conversion copies position, speed, altitude, the start flag and
 * the timestamp. Distance and trackID are not copied, so the new point keeps 0.0 and 0 until they
 * are set.
 */
package com.evtevan.navigation.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackpointServer implements Serializable {
    @JsonProperty("Start")
    int start;

    @JsonProperty("Longitude")
    double longitude;

    @JsonProperty("Latitude")
    double latitude;

    @JsonProperty("Speed")
    double speed;

    @JsonProperty("Altitude")
    Double altitude;

    @JsonProperty("Timestamp")
    Long dateCreated;

    @JsonProperty("Distance")
    double distance;

    @JsonProperty("TrackID")
    int trackID;

    /**
     * Returns a new Trackpoint on each call. altitude and dateCreated are passed as the same boxed
     * values, so null stays null.
     */
    public Trackpoint toTrackpoint() {
        Trackpoint trackpoint = new Trackpoint();

        trackpoint.setLongitude(this.longitude);
        trackpoint.setLatitude(this.latitude);
        trackpoint.setSpeed(this.speed);
        trackpoint.setAltitude(this.altitude);
        // Only a server value of exactly 1 marks the start point; 0 or any other number gives
        // false.
        trackpoint.setStart(this.start == 1);
        trackpoint.setDateCreated(this.dateCreated);

        return trackpoint;
    }
}
