/*
 * Base type for tracks, used both for local database rows and for JSON from the server API.
 * Jackson fills the annotated fields from keys such as "ID", "Name" and "Last_updated" and ignores
 * keys it does not know. toContentValues turns the shared fields into a database row, but it asks
 * the abstract methods for the downloaded, uploaded and recommended flags, so the row it builds
 * depends on the subclass. equals and hashCode cover the same declared fields, so tracks that are
 * equal always hash alike.
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.evtevan.navigation.api.APIDateDeserializer;

/**
 * Superclass for TrackLocal and TrackServer.
 * Describes a generic track and the methods that have to be implemented by the child classes.
 * Methods that both the local and server track need are implemented within this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Track implements Databasable
{
    /**
     * A server track's ID (Used by TrackLocal too to identify itself with the server)
     */
    @JsonProperty("ID")
    int serverID;

    /**
     * Stays -1 when the JSON has no "RouteID", so -1 rather than 0 is the value of a track the
     * server gave no route.
     */
    @JsonProperty(value = "RouteID", required = false)
    int serverRouteID = -1;

    /**
     * The track's owner ID
     */
    @JsonProperty("UserID")
    int userID;

    /**
     * A name for this track, specified by the user
     */
    @JsonProperty("Name")
    String name;

    /**
     * The transport mode the user was using when the track was recorded
     */
    @JsonProperty("Mode")
    Integer mode;

    /**
     * Whether or not this track has been recommended by the API
     */
    @JsonProperty("Recommended")
    int recommended;

    /**
     * When the track was last updated
     */
    @JsonProperty("Last_updated")
    @JsonDeserialize(using = APIDateDeserializer.class)
    Long lastUpdated;

    /**
     * A setting that's used to indicate how visible this track is for others.
     */
    @JsonProperty("Privacy")
    int privacy;

    /**
     * The total duration of the track.
     */
    @JsonProperty("Duration")
    int duration;

    /**
     * The total distance of the track.
     */
    @JsonProperty("Distance")
    float distance;

    /**
     * Prefs, together with userID, duration and distance, comes only from JSON and is not part of
     * the row built by toContentValues.
     */
    @JsonProperty("Prefs")
    String prefs;

    /**
     * Like lastUpdated, converted by APIDateDeserializer into the Long kept here and later written
     * to the CreatedOn column.
     */
    @JsonProperty("CreatedOn")
    @JsonDeserialize(using = APIDateDeserializer.class)
    Long createdOn;

    /**
     * Requires the exact same runtime class, so a TrackLocal never equals a TrackServer even when
     * every shared field matches. TrackLocal calls this first and then compares its own fields.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Track track = (Track) o;

        if (serverID != track.serverID)
            return false;
        if (serverRouteID != track.serverRouteID)
            return false;
        if (userID != track.userID)
            return false;
        if (recommended != track.recommended)
            return false;
        if (privacy != track.privacy)
            return false;
        if (duration != track.duration)
            return false;
        // Float.compare is used instead of == so that NaN equals NaN and 0.0f differs from -0.0f.
        if (Float.compare(track.distance, distance) != 0)
            return false;
        // For each nullable field, two nulls count as equal, but a null and a non-null value do
        // not.
        if (name != null ? !name.equals(track.name) : track.name != null)
            return false;
        if (mode != null ? !mode.equals(track.mode) : track.mode != null)
            return false;
        if (lastUpdated != null ? !lastUpdated.equals(track.lastUpdated) : track.lastUpdated != null)
            return false;

        if (prefs != null ? !prefs.equals(track.prefs) : track.prefs != null)
            return false;
        return createdOn != null ? createdOn.equals(track.createdOn) : track.createdOn == null;
    }

    /*
    Abstract methods to be implemented by child classes
     */
    public abstract int getLocalID();

    public abstract boolean isDownloaded();

    public abstract boolean isRecommended();

    public abstract boolean isUploaded();

    /*
    Getters and setters
     */

    public Long getCreatedOn() {
        return createdOn;
    }

    public float getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Unboxes mode, so calling this while mode is null, for example after JSON without "Mode",
     * throws a NullPointerException.
     */
    public int getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public String getPrefs() {
        return prefs;
    }

    public int getPrivacy() {
        return privacy;
    }

    public int getRecommended() {
        return recommended;
    }

    public int getServerID() {
        return serverID;
    }

    public int getServerRouteID() {
        return serverRouteID;
    }

    public int getUserID() {
        return userID;
    }

    @Override
    public int hashCode()
    {
        // Mixes in exactly the fields equals compares, multiplying by 31 before each addition, so
        // tracks that equals treats as equal get the same hash.
        int result = serverID;
        result = 31 * result + serverRouteID;
        result = 31 * result + userID;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        result = 31 * result + recommended;
        result = 31 * result + (lastUpdated != null ? lastUpdated.hashCode() : 0);
        result = 31 * result + privacy;
        result = 31 * result + duration;
        // Zero adds nothing. -0.0f also adds 0 because -0.0f != +0.0f is false. For a distance of
        // 1.0f, floatToIntBits adds 0x3F800000.
        result = 31 * result + (distance != +0.0f ? Float.floatToIntBits(distance) : 0);
        result = 31 * result + (prefs != null ? prefs.hashCode() : 0);
        result = 31 * result + (createdOn != null ? createdOn.hashCode() : 0);
        return result;
    }

    public void setCreatedOn(Long createdOn) {
        this.createdOn = createdOn;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * This overload can set mode to null, and a call with a literal null resolves to it. The int
     * overload below autoboxes.
     */
    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrefs(String prefs) {
        this.prefs = prefs;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public void setRecommended(int recommended) {
        this.recommended = recommended;
    }

    public void setServerID(int serverID) {
        this.serverID = serverID;
    }

    public void setServerRouteID(int serverRouteID) {
        this.serverRouteID = serverRouteID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    @Override
    public ContentValues toContentValues()
    {
        // Builds the columns both subclasses share; TrackLocal adds ID on top. The three flags
        // come from the abstract methods, so a TrackServer writes Downloaded and Uploaded as 0.
        ContentValues content = new ContentValues();

        content.put("Name", name);
        content.put("Downloaded", isDownloaded() ? 1 : 0);
        content.put("Uploaded", isUploaded() ? 1 : 0);
        // mode is put as an Integer, so a null mode is stored as NULL instead of failing.
        content.put("Mode", mode);
        content.put("Recommended", isRecommended() ? 1 : 0);
        content.put("ServerID", getServerID());
        content.put("Privacy", getPrivacy());
        content.put("ServerRouteID", getServerRouteID());
        content.put("CreatedOn", createdOn);
        content.put("LastUpdated", lastUpdated);

        return content;
    }

    /**
     * Lists only the server identity fields, the name and the mode, not timing or distance.
     */
    @Override
    public String toString()
    {
        return "Track{" +
                "serverID=" + serverID +
                ", serverRouteID=" + serverRouteID +
                ", userID=" + userID +
                ", name='" + name + '\'' +
                ", mode=" + mode +
                '}';
    }
}
