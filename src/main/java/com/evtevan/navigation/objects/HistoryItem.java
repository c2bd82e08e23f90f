/*
 * Holds one place the user looked up, with two text lines, a coordinate and the time it was added,
 * and moves it to and from a ContentValues row of the History table. The four-argument constructor
 * gives a new record a random UUID and the current time in milliseconds. setContent fills a blank
 * instance from a stored row, and toContentValues writes the same six keys back, so both must keep
 * using the column names in TABLE_CREATION.
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryItem implements Positionable, Databasable, Serializable {
    /**
     * ID is sized 40, which holds the 36-character text form of a random UUID.
     */
    public static final String TABLE_CREATION = "CREATE TABLE History (ID VARCHAR(40) PRIMARY KEY, Line1 TEXT, Line2 TEXT, Latitude TEXT, Longitude TEXT, Added INTEGER)";

    private long added;
    private String id;
    private String line1;
    private String line2;
    private double latitude;
    private double longitude;

    /**
     * Leaves id and both text lines null and the numbers zero until setContent or the setters fill
     * them.
     */
    public HistoryItem() {

    }

    public HistoryItem(String line1, String line2, double latitude, double longitude) {
        this.id = UUID.randomUUID().toString();
        this.line1 = line1;
        this.line2 = line2;
        this.latitude = latitude;
        this.longitude = longitude;
        this.added = System.currentTimeMillis();
    }

    public long getAdded() {
        return added;
    }

    public String getID() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setAdded(long added) {
        this.added = added;
    }

    /**
     * Every numeric key must be present, because getAsDouble and getAsLong return boxed values
     * that are unboxed here; a missing Latitude, Longitude or Added throws NullPointerException.
     */
    public void setContent(ContentValues cv) {
        this.id = cv.getAsString("ID");
        this.line1 = cv.getAsString("Line1");
        this.line2 = cv.getAsString("Line2");
        this.latitude = cv.getAsDouble("Latitude");
        this.longitude = cv.getAsDouble("Longitude");
        this.added = cv.getAsLong("Added");
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("ID", id);
        cv.put("Line1", line1);
        cv.put("Line2", line2);
        cv.put("Latitude", latitude);
        cv.put("Longitude", longitude);
        cv.put("Added", added);
        return cv;
    }
}
