/*
 * Holds one row of the SessionLogs table and converts it to and from Android ContentValues keyed
 * by the column names in TABLE_CREATION. setContent copies a row's values into the fields, and
 * toContentValues writes them back under the same keys, so both methods have to stay in step with
 * each other and with the table definition. The uploaded flag is kept as a boolean in memory and
 * stored as 1 or 0 in a TINYINT column.
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

/**
 * Object that repesents a record from the SessionLog table.
 */
public class SessionLog implements Databasable
{
    /**
     * SQL that creates the table; every column name here is also a key in setContent and
     * toContentValues. StartedOn is declared VARCHAR but is read and written as a long.
     */
    public static final String TABLE_CREATION = "CREATE TABLE SessionLogs (ID INTEGER PRIMARY KEY, " +
            "StartedOn VARCHAR(255), RouteID INTEGER, Uploaded TINYINT, Filename VARCHAR(1024), Mode TINYINT)";

    // Fields corresponding with the columns in the SessionLogs table
    int ID, routeID, mode;
    boolean uploaded = false;
    Long startedOn;
    String filename;

    /*
    Getters and setters
     */
    public String getFilename()
    {
        return filename;
    }

    public int getID()
    {
        return ID;
    }

    public int getMode()
    {
        return mode;
    }

    public int getRouteID()
    {
        return routeID;
    }

    public Long getStartedOn()
    {
        return startedOn;
    }

    public boolean isUploaded()
    {
        return uploaded;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public void setID(int ID)
    {
        this.ID = ID;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setRouteID(int routeID)
    {
        this.routeID = routeID;
    }

    public void setStartedOn(Long startedOn)
    {
        this.startedOn = startedOn;
    }

    public void setUploaded(boolean uploaded)
    {
        this.uploaded = uploaded;
    }

    @Override
    public void setContent(ContentValues content)
    {
        // Each int field is unboxed from the Integer that getAsInteger returns, so a missing or
        // null ID, RouteID, Uploaded or Mode value throws a NullPointerException.
        ID = content.getAsInteger("ID");
        startedOn = content.getAsLong("StartedOn");
        routeID = content.getAsInteger("RouteID");
        // Only a stored 1 reads as true; 0 or any other number gives false.
        uploaded = (content.getAsInteger("Uploaded") == 1);
        filename = content.getAsString("Filename");
        mode = content.getAsInteger("Mode");
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues content = new ContentValues();

        // ID is always put, so an object whose ID was never set writes 0 into the primary key
        // column.
        content.put("ID", ID);
        content.put("StartedOn", startedOn);
        content.put("RouteID", routeID);
        // Written as 1 or 0 so that the comparison with 1 in setContent reads it back unchanged.
        content.put("Uploaded", uploaded ? 1 : 0);
        content.put("Filename", filename);
        content.put("Mode", mode);

        return content;
    }

    @Override
    public String toString()
    {
        return "SessionLog{" +
                "ID=" + ID +
                ", startedOn=" + startedOn +
                ", routeID=" + routeID +
                ", uploaded=" + uploaded +
                ", filename='" + filename + '\'' +
                ", mode=" + mode +
                '}';
    }
}
