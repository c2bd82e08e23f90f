/*
 * Favorite as stored in the local table, adding the row ID and a settable status that replaces the
 * parent's fixed NORMAL.
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

public class FavoriteLocal extends Favorite {
    int ID;

    Status status;

    public static final String TABLE_CREATION = "CREATE TABLE Favorite (ID INTEGER PRIMARY KEY, ServerID INTEGER, Name VARCHAR(255), Longitude DECIMAL, Latitude DECIMAL, Created_on VARCHAR(255), Last_updated VARCHAR(255), Status INTEGER)";

    public int getID() {
        return this.ID;
    }

    @Override
    public Status getStatus() {
        return this.status;
    }

    @Override
    public void setContent(ContentValues values) {
        super.setContent(values);
        this.ID = values.getAsInteger("ID").intValue();
        // Status comes back as an ordinal: a value outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException, and a null one throws NullPointerException.
        this.status = Status.values()[values.getAsInteger("Status").intValue()];
    }

    public void setID(int id) {
        this.ID = id;
    }

    public void setStatus(int status) {
        this.status = Status.values()[status];
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
