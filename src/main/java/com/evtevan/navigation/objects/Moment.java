/*
 * Holds a point recorded on a track, with a name, an optional file, a coordinate, a description
 * and an upload flag, and converts it to and from a row of the Moment table. setContent and
 * toContentValues share the column names in TABLE_CREATION, so renaming a column on one side means
 * renaming it on the other.
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

public class Moment implements Databasable {
    public static final String TABLE_CREATION = "CREATE TABLE Moment (ID INTEGER PRIMARY KEY, TrackID INTEGER, Name VARCHAR(255), Uploaded TINYINT, File VARCHAR(1000), createdOn INTEGER, Longitude DECIMAL, Latitude DECIMAL, Description VARCHAR(1000))";

    int ID;
    int trackID;
    String name;
    /**
     * Stored as 1 or 0 in the TINYINT Uploaded column.
     */
    boolean uploaded = false;
    String file;
    double latitude;
    double longitude;
    String description;
    /**
     * Boxed so that a row may carry no creation time, in which case toContentValues writes null
     * for createdOn.
     */
    Long createdOn;

    public Long getCreatedOn() {
        return createdOn;
    }

    public String getDescription() {
        return description;
    }

    public String getFile() {
        return file;
    }

    public int getID() {
        return ID;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public int getTrackID() {
        return trackID;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    /**
     * Expects ID, TrackID and Uploaded to be present, since each getAsInteger result is unboxed
     * into a primitive field.
     */
    public void setContent(ContentValues cv) {
        this.ID = cv.getAsInteger("ID");
        this.trackID = cv.getAsInteger("TrackID");
        this.name = cv.getAsString("Name");
        // Only the value 1 counts as uploaded, and 0 or any other number reads as false.
        this.uploaded = cv.getAsInteger("Uploaded") == 1;
        this.file = cv.getAsString("File");
        this.createdOn = cv.getAsLong("createdOn");
        // Coordinates are read through getAsString and then parsed, which works whether the row
        // holds the number itself or its text; a Double 12.5 becomes "12.5" and parses back to
        // 12.5.
        this.longitude = Double.parseDouble(cv.getAsString("Longitude"));
        this.latitude = Double.parseDouble(cv.getAsString("Latitude"));
        this.description = cv.getAsString("Description");
    }

    public void setCreatedOn(Long createdOn) {
        this.createdOn = createdOn;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTrackID(int trackID) {
        this.trackID = trackID;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("ID", ID);
        cv.put("TrackID", trackID);
        cv.put("Name", name);
        // Writes the integer form that setContent compares against 1.
        cv.put("Uploaded", uploaded ? 1 : 0);
        cv.put("File", file);
        cv.put("createdOn", createdOn);
        cv.put("Latitude", latitude);
        cv.put("Longitude", longitude);
        cv.put("Description", description);
        return cv;
    }

    public String toString() {
        return "Moment{" +
                "ID=" + ID +
                ", trackID=" + trackID +
                ", name='" + name + '\'' +
                ", uploaded=" + uploaded +
                ", file='" + file + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", description='" + description + '\'' +
                ", createdOn=" + createdOn +
                '}';
    }
}
