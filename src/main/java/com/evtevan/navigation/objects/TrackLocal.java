/*
 * Track stored in the local Track table, identified by localID (the ID column), with its own
 * downloaded and uploaded flags on top of the shared Track fields. setContent reads a row using
 * the same column names that toContentValues writes, and toContentValues adds ID to the columns
 * Track supplies. Recommended stays Track's int field but is read and set as a boolean here.
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

public class TrackLocal extends Track
{
    /**
     * RouteID, Completed and Paused are not read or written by this class; Paused takes 1 when an
     * insert leaves it out.
     */
    public static final String TABLE_CREATION = "CREATE TABLE Track (ID INTEGER PRIMARY KEY, " +
            "ServerID INTEGER, ServerRouteID INTEGER, " +
            "Name VARCHAR(255), CreatedOn VARCHAR(255), LastUpdated VARCHAR(255), RouteID INTEGER, " +
            "Privacy INTEGER, Downloaded TINYINT, Uploaded TINYINT, Completed TINYINT, " +
            "Recommended TINYINT, Paused TINYINT DEFAULT 1, Mode INTEGER)";

    int localID;
    boolean downloaded, uploaded;

    /**
     * Track.equals already checks the runtime class, so the only new comparisons are the two flags
     * and localID.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        TrackLocal that = (TrackLocal) o;

        if (downloaded != that.downloaded)
            return false;
        if (uploaded != that.uploaded)
            return false;
        return localID == that.localID;
    }

    @Override
    public int getLocalID()
    {
        return localID;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (downloaded ? 1 : 0);
        result = 31 * result + (uploaded ? 1 : 0);
        result = 31 * result + localID;
        return result;
    }

    @Override
    public boolean isDownloaded()
    {
        return downloaded;
    }

    @Override
    public boolean isRecommended()
    {
        // Only exactly 1 counts as recommended; any other stored number reads false.
        return recommended == 1;
    }

    @Override
    public boolean isUploaded()
    {
        return uploaded;
    }

    @Override
    public void setContent(ContentValues content)
    {
        // The int and boolean fields are unboxed, so a missing or null Downloaded, ID, Uploaded,
        // Recommended, Privacy, ServerID or ServerRouteID value throws a NullPointerException.
        downloaded = (content.getAsInteger("Downloaded") == 1);
        name = content.getAsString("Name");
        localID = content.getAsInteger("ID");
        uploaded = content.getAsInteger("Uploaded") == 1;
        // mode is an Integer, so a NULL Mode column leaves mode null instead of failing.
        mode = content.getAsInteger("Mode");
        recommended = content.getAsInteger("Recommended");
        privacy = content.getAsInteger("Privacy");
        createdOn = content.getAsLong("CreatedOn");
        lastUpdated = content.getAsLong("LastUpdated");
        serverID = content.getAsInteger("ServerID");
        serverRouteID = content.getAsInteger("ServerRouteID");
    }

    /*
    Getters and setters
     */
    public void setDownloaded(boolean downloaded)
    {
        this.downloaded = downloaded;
    }

    public void setLocalID(int localID)
    {
        this.localID = localID;
    }

    /**
     * Boolean overload of Track.setRecommended(int): true stores 1 and false stores 0, matching
     * isRecommended.
     */
    public void setRecommended(boolean recommended)
    {
        this.recommended = (recommended ? 1 : 0);
    }

    public void setUploaded(boolean uploaded)
    {
        this.uploaded = uploaded;
    }

    /**
     * True once the track has a server ID. A track never given one keeps the int default 0 and
     * returns false.
     */
    public boolean shouldBeKept()
    {
        return serverID != 0;
    }

    @Override
    public ContentValues toContentValues()
    {
        // Adds the local primary key to the shared columns from Track.
        ContentValues content = super.toContentValues();

        content.put("ID", localID);

        return content;
    }

    @Override
    public String toString()
    {
        return "Track[" +
                "LocalID=" + localID +
                ", name=" + getName() + ']';
    }
}
