/*
 * Holds a saved favourite place, read by Jackson from the server's JSON or from a local Favorite
 * table row through setContent. As a Positionable it exposes its coordinates through getLatitude
 * and getLongitude. getStatus is fixed at NORMAL here, so shouldBeKept is false for a plain
 * Favorite. A subclass that overrides getStatus changes both shouldBeKept and the Status column
 * that toContentValues writes.
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.evtevan.navigation.api.APIDateDeserializer;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Favorite implements Positionable, Databasable, Serializable {

    /**
     * Order matters: toContentValues stores the ordinal, so NORMAL is 0, NEW 1 and CHANGED 2, and
     * reordering the constants would change what stored rows mean.
     */
    public enum Status {
        NORMAL, NEW, CHANGED
    }

    @JsonProperty("ID")
    int serverID;

    @JsonProperty("Longitude")
    double longitude;

    @JsonProperty("Latitude")
    double latitude;

    @JsonProperty("Name")
    String name;

    @JsonProperty("UserID")
    int userID;

    @JsonDeserialize(using = APIDateDeserializer.class)
    @JsonProperty("Created_on")
    Long dateCreated;

    @JsonDeserialize(using = APIDateDeserializer.class)
    @JsonProperty("Last_updated")
    Long lastUpdated;

    /**
     * Compares serverID, both coordinates, userID, name and both dates. name is dereferenced
     * without a null check, so it must be non-null on this object. Double.compare treats NaN as
     * equal to NaN and 0.0 as unlike -0.0, matching the bit-based hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        Favorite favorite = (Favorite) o;
        if (this.serverID != favorite.serverID) {
            return false;
        }
        if (Double.compare(favorite.longitude, this.longitude) == 0) {
            if (Double.compare(favorite.latitude, this.latitude) == 0) {
                if (this.userID == favorite.userID) {
                    if (this.name.equals(favorite.name)) {
                        if (this.dateCreated != null ? this.dateCreated.equals(favorite.dateCreated) : favorite.dateCreated == null) {
                            if (this.lastUpdated != null)
                                return this.lastUpdated.equals(favorite.lastUpdated);
                            return favorite.lastUpdated == null;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;

    }

    public Long getDateCreated() {
        return this.dateCreated;
    }

    public Long getLastUpdated() {
        return this.lastUpdated;
    }

    @Override
    public double getLatitude() {
        return this.latitude;
    }

    @Override
    public double getLongitude() {
        return this.longitude;
    }

    public String getName() {
        return this.name;
    }

    public int getServerID() {
        return this.serverID;
    }

    public Status getStatus() {
        return Status.NORMAL;
    }

    public int getUserID() {
        return this.userID;
    }

    /**
     * Folds each coordinate's 64 bits into an int by XOR-ing the high half into the low half, the
     * same step Double.hashCode uses, then mixes all seven fields from equals with multiplier 31;
     * name must be non-null here too.
     */
    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(this.longitude);
        int result = this.serverID * 31 + (int) (bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(this.latitude);
        result = ((result * 31 + (int) (bits ^ bits >>> 32)) * 31 + this.name.hashCode()) * 31 + this.userID;
        return (result * 31 + (this.dateCreated != null ? this.dateCreated.hashCode() : 0)) * 31 + (this.lastUpdated != null ? this.lastUpdated.hashCode() : 0);
    }

    /**
     * ServerID, Longitude and Latitude must be present and non-null because they are unboxed.
     * userID and Status are not read, so userID keeps whatever value it had.
     */
    @Override
    public void setContent(ContentValues values) {
        this.longitude = values.getAsDouble("Longitude").doubleValue();
        this.latitude = values.getAsDouble("Latitude").doubleValue();
        this.name = values.getAsString("Name");
        this.dateCreated = values.getAsLong("Created_on");
        this.lastUpdated = values.getAsLong("Last_updated");
        this.serverID = values.getAsInteger("ServerID").intValue();
    }

    public void setDateCreated(Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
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

    public void setServerID(int serverID) {
        this.serverID = serverID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /**
     * Compares getStatus against NORMAL, so this is false for every plain Favorite and true for a
     * subclass reporting NEW or CHANGED.
     */
    public boolean shouldBeKept() {
        return !(getStatus().equals(Status.NORMAL));
    }

    /**
     * Writes no ID and no userID; Status is the ordinal of getStatus, which
     * FavoriteLocal.setContent maps back through Status.values().
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("Longitude", Double.valueOf(this.longitude));
        v.put("Latitude", Double.valueOf(this.latitude));
        v.put("Name", this.name);
        v.put("Created_on", this.dateCreated);
        v.put("Last_updated", this.lastUpdated);
        v.put("ServerID", Integer.valueOf(this.serverID));
        v.put("Status", Integer.valueOf(getStatus().ordinal()));
        return v;
    }
}
