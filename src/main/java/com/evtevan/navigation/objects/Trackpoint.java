/*
 * One recorded GPS point of a track, read from API JSON by Jackson or from the Trackpoint table by
 * setContent, and written back by toContentValues. Longitude, latitude and altitude are stored as
 * text using Double.toString and read with Double.parseDouble. A null altitude is written as the
 * text "null" and read back as null. distance comes only from JSON and is not part of the row,
 * while trackID is set only from the row or by setTrackID.
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.evtevan.navigation.api.APIDateDeserializer;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Trackpoint implements Positionable, Serializable
{
    public static final String TABLE_CREATION = "CREATE TABLE Trackpoint (ID INTEGER PRIMARY KEY, " +
            "TrackID INTEGER, Start BOOLEAN, Longitude TEXT, Latitude TEXT, Altitude TEXT, " +
            "Speed DECIMAL, Name VARCHAR(255), Created INTEGER)";
    /**
     * Index on TrackID so that looking up a track's points by TrackID can use it instead of
     * scanning every row.
     */
    public static final String INDEX_TRACKID = "CREATE INDEX Trackpoint_TrackID ON Trackpoint (TrackID);";

    @JsonProperty("start")
    boolean start;

    @JsonProperty("longitude")
    double longitude;

    @JsonProperty("latitude")
    double latitude;

    @JsonProperty("speed")
    double speed;

    @JsonProperty("altitude")
    Double altitude;

    @JsonProperty("time")
    @JsonDeserialize(using = APIDateDeserializer.class)
    Long dateCreated;

    /**
     * Stays 0.0 when the JSON has no "distance" key.
     */
    @JsonProperty("distance")
    double distance = 0.0;

    int trackID;

    public Double getAltitude()
    {
        return altitude;
    }

    public Long getDateCreated()
    {
        return dateCreated;
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public double getLatitude()
    {
        return latitude;
    }

    @Override
    public double getLongitude()
    {
        return longitude;
    }

    public double getSpeed()
    {
        return speed;
    }

    public int getTrackID()
    {
        return trackID;
    }

    public boolean isStart()
    {
        return start;
    }

    public void setAltitude(Double altitude)
    {
        this.altitude = altitude;
    }

    public void setContent(ContentValues content)
    {
        // Only a stored 1 reads as true. Speed is unboxed, so a missing Speed value throws a
        // NullPointerException.
        start = (content.getAsInteger("Start") == 1);
        speed = content.getAsDouble("Speed");
        // parseDouble throws a NumberFormatException for text that is not a number and a
        // NullPointerException when the column is absent.
        longitude = Double.parseDouble(content.getAsString("Longitude"));
        latitude = Double.parseDouble(content.getAsString("Latitude"));

        // A missing altitude is stored as the text "null"
        String altitude = content.getAsString("Altitude");
        // Only the exact text "null" gives a null altitude; other text must parse, for example
        // "12.5" becomes 12.5. A missing Altitude key makes the equals call throw.
        this.altitude = (altitude.equals("null"))
                ? null
                : Double.parseDouble(altitude);
        // dateCreated stays a Long and may be null, but trackID is unboxed and needs a TrackID
        // value.
        dateCreated = content.getAsLong("Created");
        trackID = content.getAsInteger("TrackID");
    }

    public void setDateCreated(Long dateCreated)
    {
        this.dateCreated = dateCreated;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setSpeed(double speed)
    {
        this.speed = speed;
    }

    public void setStart(boolean start)
    {
        this.start = start;
    }

    public void setTrackID(int trackID)
    {
        this.trackID = trackID;
    }

    public ContentValues toContentValues()
    {
        ContentValues content = new ContentValues();

        // Start is written as 1 or 0 into the BOOLEAN column, matching the comparison with 1 in
        // setContent.
        content.put("Start", start ? 1 : 0);
        content.put("Speed", speed);
        // Double.toString gives text that parseDouble turns back into the same double; for example
        // 4.35 is stored as "4.35".
        content.put("Longitude", Double.toString(longitude));
        content.put("Latitude", Double.toString(latitude));
        // Writes the same "null" text that setContent checks for.
        content.put("Altitude", altitude == null ? "null" : Double.toString(altitude));
        content.put("Created", dateCreated);
        content.put("TrackID", trackID);

        return content;
    }

    @Override
    public String toString()
    {
        return "Trackpoint{" +
                "start=" + start +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", speed=" + speed +
                ", altitude=" + altitude +
                ", dateCreated=" + dateCreated +
                ", distance=" + distance +
                ", trackID=" + trackID +
                '}';
    }
}
