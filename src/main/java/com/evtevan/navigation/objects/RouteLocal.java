/*
 * Represents a route as stored on the device, adding a downloaded flag and the SQL that creates
 * the Route table and its three indexes. setContent reads a row back through the same column names
 * that Route.toContentValues writes and rebuilds the nested settings objects. equals and hashCode
 * extend the base versions with the new flag.
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

public class RouteLocal extends Route {
    /**
     * Must run after TABLE_CREATION, since an index needs its table to exist; the same holds for
     * the other two indexes.
     */
    public static final String INDEX_EVENT = "CREATE INDEX Route_EventIDs ON Route (ServerEventID);";
    public static final String INDEX_GROUP = "CREATE INDEX Route_GroupIDs ON Route (ServerGroupID);";
    public static final String INDEX_UPDATED = "CREATE INDEX Route_LastUpdated ON Route (Last_Updated);";
    public static final String TABLE_CREATION = "CREATE TABLE Route (ID INTEGER PRIMARY KEY, ServerID INTEGER, ServerGroupID INTEGER, ServerEventID INTEGER, Name VARCHAR(255), Description TEXT, Last_Updated VARCHAR(255), Downloaded TINYINT, Mode INTEGER, Privacy INTEGER, Distance TEXT, Duration TEXT, ConnectorKey VARCHAR(255), Polyline VARCHAR(25555), AvoidHighways TINYINT, AvoidTollroads TINYINT, AvoidFerries TINYINT, AvoidTunnels TINYINT, AvoidDirtRoads TINYINT, HasLocalChanges TINYINT, CreatedOn VARCHAR(255))";

    boolean downloaded;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base check runs first, so every Route field must match before the flag is compared.
        if (!super.equals(o)) return false;

        RouteLocal routeLocal = (RouteLocal) o;

        return downloaded == routeLocal.downloaded;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (downloaded ? 1 : 0);
        return result;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * Needs every non-null integer column to be present, because each such getAsInteger result is
     * unboxed; ServerID, ServerGroupID and ServerEventID stay boxed and may be null.
     */
    public void setContent(ContentValues cv) {
        this.ID = cv.getAsInteger("ID");
        this.serverID = cv.getAsInteger("ServerID");
        this.serverGroupID = cv.getAsInteger("ServerGroupID");
        this.serverEventID = cv.getAsInteger("ServerEventID");
        this.name = cv.getAsString("Name");
        this.description = cv.getAsString("Description");
        this.lastUpdated = cv.getAsLong("Last_Updated");
        this.downloaded = cv.getAsInteger("Downloaded") == 1;
        this.mode = cv.getAsInteger("Mode");
        this.privacy = cv.getAsInteger("Privacy");
        // Distance and Duration are stored as text by Route.toContentValues and parsed back here.
        this.distance = Double.parseDouble(cv.getAsString("Distance"));
        this.duration = Double.parseDouble(cv.getAsString("Duration"));
        this.polyLine = cv.getAsString("Polyline");
        this.connectorKey = cv.getAsString("ConnectorKey");
        // Fresh settings objects are built on each load, so prefs and its avoid flags are never
        // null afterwards, which Route.toContentValues relies on.
        this.prefs = new RouteSettings();
        this.prefs.avoid = new RouteAvoidSettings();
        // A stored 1 reads as true, and 0 or any other number reads as false.
        this.prefs.avoid.avoidHighways = cv.getAsInteger("AvoidHighways") == 1;
        this.prefs.avoid.avoidTollroads = cv.getAsInteger("AvoidTollroads") == 1;
        this.prefs.avoid.avoidDirtRoads = cv.getAsInteger("AvoidDirtRoads") == 1;
        this.prefs.avoid.avoidFerries = cv.getAsInteger("AvoidFerries") == 1;
        this.prefs.avoid.avoidTunnels = cv.getAsInteger("AvoidTunnels") == 1;
        this.hasLocalChanges = cv.getAsInteger("HasLocalChanges") == 1;
        this.createdOn = cv.getAsLong("CreatedOn");
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
