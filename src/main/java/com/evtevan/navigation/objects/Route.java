/*
 * Abstract base for a planned route that is decoded from server JSON and also stored as a row of
 * the local Route table. Jackson fills the annotated fields, with both dates going through
 * APIDateDeserializer into Long values. toContentValues flattens the fields, the nested avoid
 * flags and the subclass's isDownloaded answer into that row. Travel mode and privacy are kept as
 * enum ordinals and converted by the Enum accessors, and equals and hashCode use the same set of
 * fields.
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.evtevan.navigation.api.APIDateDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Route {
    /**
     * Local row key with no JSON mapping; the server's own ID property lands in serverID instead.
     */
    int ID;
    @JsonProperty("ID") Integer serverID;
    @JsonProperty("GroupID") Integer serverGroupID;
    @JsonProperty("EventID") Integer serverEventID;
    @JsonProperty("Name") String name;
    @JsonProperty("Description") String description;
    /**
     * Ordinal of Mode: 0 is DRIVE, 1 is BIKE, 2 is WALK.
     */
    @JsonProperty("Mode") int mode;
    @JsonProperty("Distance") double distance;
    @JsonProperty("Duration") double duration;
    @JsonProperty("ConnectorKey") String connectorKey;
    /**
     * Starts as an empty string rather than null and carries no JSON annotation.
     */
    String polyLine = "";
    @JsonProperty("Last_updated") @JsonDeserialize(using = APIDateDeserializer.class) Long lastUpdated;
    @JsonProperty("Prefs") RouteSettings prefs;
    @JsonProperty("Created_on") @JsonDeserialize(using = APIDateDeserializer.class) Long createdOn;
    /**
     * Ordinal of Privacy: 0 is PUBLIC, 1 is FRIENDS, 2 is PRIVATE.
     */
    @JsonProperty("Privacy") int privacy;
    /**
     * Boxed, but toContentValues unboxes it, so it must stay non-null before a route is saved.
     */
    Boolean hasLocalChanges = false;

    /**
     * Requires name, lastUpdated and createdOn to be non-null on this route, since equals is
     * called on them directly; the other reference fields may be null on both sides.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Route route = (Route) o;

        if (ID != route.ID) return false;
        if (mode != route.mode) return false;
        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the doubleToLongBits hashing in hashCode.
        if (Double.compare(route.distance, distance) != 0) return false;
        if (Double.compare(route.duration, duration) != 0) return false;
        if (privacy != route.privacy) return false;
        if (serverID != null ? !serverID.equals(route.serverID) : route.serverID != null)
            return false;
        if (serverGroupID != null ? !serverGroupID.equals(route.serverGroupID) : route.serverGroupID != null)
            return false;
        if (serverEventID != null ? !serverEventID.equals(route.serverEventID) : route.serverEventID != null)
            return false;
        if (!name.equals(route.name)) return false;
        if (description != null ? !description.equals(route.description) : route.description != null)
            return false;
        if (connectorKey != null ? !connectorKey.equals(route.connectorKey) : route.connectorKey != null)
            return false;
        if (polyLine != null ? !polyLine.equals(route.polyLine) : route.polyLine != null)
            return false;
        if (!lastUpdated.equals(route.lastUpdated)) return false;
        if (prefs != null ? !prefs.equals(route.prefs) : route.prefs != null) return false;
        if (!createdOn.equals(route.createdOn)) return false;
        return hasLocalChanges != null ? hasLocalChanges.equals(route.hasLocalChanges) : route.hasLocalChanges == null;

    }

    public String getConnectorKey() {
        return connectorKey;
    }

    public Long getCreatedOn() {
        return createdOn;
    }

    public String getDescription() {
        return description;
    }

    public double getDistance() {
        return distance;
    }

    public double getDuration() {
        return duration;
    }

    public Boolean getHasLocalChanges() {
        return hasLocalChanges;
    }

    public int getID() {
        return ID;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Indexes the enum by the stored ordinal, so mode must lie in 0 to 2; for example 1 gives
     * BIKE, and 3 throws ArrayIndexOutOfBoundsException. Reordering the constants would change
     * what every stored number means.
     */
    public Mode getModeEnum() {
        return Mode.values()[mode];
    }

    public String getName() {
        return name;
    }

    public String getPolyLine() {
        return polyLine;
    }

    public RouteSettings getPrefs() {
        return prefs;
    }

    public int getPrivacy() {
        return privacy;
    }

    /**
     * Uses the same ordinal lookup as getModeEnum: privacy 2 gives PRIVATE, and values outside 0
     * to 2 throw.
     */
    public Privacy getPrivacyEnum() {
        return Privacy.values()[privacy];
    }

    public Integer getServerEventID() {
        return serverEventID;
    }

    public Integer getServerGroupID() {
        return serverGroupID;
    }

    public Integer getServerID() {
        return serverID;
    }

    /**
     * Hashes exactly the fields that equals compares, so equal routes hash alike; like equals, it
     * needs name, lastUpdated and createdOn to be non-null.
     */
    @Override
    public int hashCode() {
        int result = ID;
        result = 31 * result + (serverID != null ? serverID.hashCode() : 0);
        result = 31 * result + (serverGroupID != null ? serverGroupID.hashCode() : 0);
        result = 31 * result + (serverEventID != null ? serverEventID.hashCode() : 0);
        result = 31 * result + name.hashCode();
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + mode;
        long temp;
        // Folds the 64 bits of the double into an int by XORing its high and low halves; 0.0 has
        // all-zero bits and adds 0 before the next multiply by 31.
        temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(duration);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (connectorKey != null ? connectorKey.hashCode() : 0);
        result = 31 * result + (polyLine != null ? polyLine.hashCode() : 0);
        result = 31 * result + lastUpdated.hashCode();
        result = 31 * result + (prefs != null ? prefs.hashCode() : 0);
        result = 31 * result + createdOn.hashCode();
        result = 31 * result + privacy;
        result = 31 * result + (hasLocalChanges != null ? hasLocalChanges.hashCode() : 0);
        return result;
    }

    /**
     * Supplies the Downloaded column that toContentValues writes.
     */
    public abstract boolean isDownloaded();

    public void setCreatedOn(Long createdOn) {
        this.createdOn = createdOn;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setHasLocalChanges(Boolean hasLocalChanges) {
        this.hasLocalChanges = hasLocalChanges;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Stores the constant's ordinal, so DRIVE becomes 0; setPrivacyEnum does the same for privacy.
     */
    public void setModeEnum(Mode mode) {
        this.mode = mode.ordinal();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPolyLine(String polyLine) {
        this.polyLine = polyLine;
    }

    public void setPrefs(RouteSettings prefs) {
        this.prefs = prefs;
    }

    /**
     * Raw setter with no range check; only 0 to 2 can later be read through getPrivacyEnum.
     */
    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public void setPrivacyEnum(Privacy privacy) {
        this.privacy = privacy.ordinal();
    }

    public void setServerEventID(Integer eventID) {
        this.serverEventID = eventID;
    }

    public void setServerGroupID(Integer groupID) {
        this.serverGroupID = groupID;
    }

    public void setServerID(Integer serverID) {
        this.serverID = serverID;
    }

    /**
     * Builds the row for the Route table, using keys that match the columns in
     * RouteLocal.TABLE_CREATION and the names RouteLocal.setContent reads back. prefs,
     * prefs.avoid, each avoid flag and hasLocalChanges must all be non-null, because they are
     * dereferenced or unboxed here.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("ID", ID);
        cv.put("ServerID", serverID);
        cv.put("ServerGroupID", serverGroupID);
        cv.put("ServerEventID", serverEventID);
        cv.put("Name", name);
        cv.put("Description", description);
        cv.put("Last_Updated", lastUpdated);
        cv.put("Downloaded", isDownloaded() ? 1 : 0);
        cv.put("Mode", mode);
        // Distance and duration go in as text, matching their TEXT columns; Double.toString of
        // 12.5 gives "12.5", which Double.parseDouble reads back exactly.
        cv.put("Distance", Double.toString(distance));
        cv.put("Duration", Double.toString(duration));
        cv.put("Polyline", polyLine);
        cv.put("ConnectorKey", connectorKey);
        cv.put("AvoidHighways", prefs.avoid.avoidHighways ? 1 : 0);
        cv.put("AvoidTollroads", prefs.avoid.avoidTollroads ? 1 : 0);
        cv.put("AvoidTunnels", prefs.avoid.avoidTunnels ? 1 : 0);
        cv.put("AvoidDirtRoads", prefs.avoid.avoidDirtRoads ? 1 : 0);
        cv.put("AvoidFerries", prefs.avoid.avoidFerries ? 1 : 0);
        cv.put("HasLocalChanges", hasLocalChanges ? 1 : 0);
        cv.put("CreatedOn", createdOn);
        cv.put("Privacy", privacy);
        return cv;
    }

    @Override
    public String toString() {
        return "Route{" +
                "ID=" + ID +
                ", serverID=" + serverID +
                ", serverGroupID=" + serverGroupID +
                ", serverEventID=" + serverEventID +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", mode=" + mode +
                ", distance=" + distance +
                ", duration=" + duration +
                ", connectorKey='" + connectorKey + '\'' +
                ", polyLine='" + polyLine + '\'' +
                ", lastUpdated='" + lastUpdated + '\'' +
                ", prefs=" + prefs +
                ", createdOn='" + createdOn + '\'' +
                ", privacy=" + privacy +
                ", hasLocalChanges=" + hasLocalChanges +
                '}';
    }

    public enum Mode {
        DRIVE, BIKE, WALK
    }

    public enum Privacy {
        PUBLIC, FRIENDS, PRIVATE
    }
}
