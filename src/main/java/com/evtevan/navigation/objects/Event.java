/*
 * Holds one event, filled either by Jackson from the server's JSON or from a local Event table row
 * through setContent. In the JSON, the @JsonProperty names give the keys and any extra keys are
 * ignored. toContentValues writes the same twelve keys that setContent reads, and they match the
 * column names in TABLE_CREATION, so a row written and read back restores every field. The JSON
 * "ID" lands in serverID, while ID is the local row key, set by setContent or setID. equals,
 * hashCode and toString each cover all twelve fields.
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.evtevan.navigation.api.APIBooleanDeserializer;
import com.evtevan.navigation.api.APIDateDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements Databasable {

    /**
     * Nullable Integer, so a row may carry no server id at all.
     */
    @JsonProperty("ID")
    Integer serverID;

    @JsonProperty("Name")
    String name;

    @JsonProperty("Bio")
    String bio;

    @JsonProperty("Privacy")
    int privacy;

    /**
     * Both dates are Long values produced by APIDateDeserializer; the table declares these columns
     * VARCHAR, which SQLite's text affinity stores as text, and ContentValues.getAsLong in
     * setContent also parses a numeric string back into a Long.
     */
    @JsonDeserialize(using = APIDateDeserializer.class)
    @JsonProperty("StartDate")
    Long startDate;

    @JsonDeserialize(using = APIDateDeserializer.class)
    @JsonProperty("EndDate")
    Long endDate;

    @JsonProperty("Static")
    String image;

    @JsonProperty("LocationName")
    String locationName;

    @JsonProperty("LocationLongitude")
    Double locationLongitude;

    @JsonProperty("LocationLatitude")
    Double locationLatitude;

    /**
     * APIBooleanDeserializer turns the JSON value into a boolean; in the table the flag is stored
     * as 1 or 0.
     */
    @JsonDeserialize(using = APIBooleanDeserializer.class)
    @JsonProperty("AutoAddTracks")
    boolean autoAddTracks;

    /**
     * Local primary key in the Event table, separate from serverID.
     */
    int ID;

    /**
     * Column names here must stay identical to the keys used in setContent and toContentValues;
     * declaring ID as INTEGER PRIMARY KEY makes it the SQLite rowid.
     */
    public static final String TABLE_CREATION = "CREATE TABLE Event (ID INTEGER PRIMARY KEY, ServerID INTEGER, Name VARCHAR(255), Bio TEXT, Privacy TINYINT, StartDate VARCHAR(255), EndDate VARCHAR(255), Image VARCHAR(255), LocationName VARCHAR(255), LocationLongitude TEXT, LocationLatitude TEXT, AutoAddTracks TINYINT)";

    /**
     * Two events are equal only if all twelve fields match, local ID included, so the same server
     * event stored under two row IDs compares unequal. Nullable fields are compared null-safely,
     * with null equal only to null, and the nested ifs return false at the first field that
     * differs. Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        Event event = (Event) o;
        if (this.ID != event.ID) {
            return false;
        }
        if (this.privacy != event.privacy) {
            return false;
        }
        if (this.autoAddTracks == event.autoAddTracks) {
            if (this.serverID != null ? this.serverID.equals(event.serverID) : event.serverID == null) {
                if (this.name != null ? this.name.equals(event.name) : event.name == null) {
                    if (this.bio != null ? this.bio.equals(event.bio) : event.bio == null) {
                        if (this.startDate != null ? this.startDate.equals(event.startDate) : event.startDate == null) {
                            if (this.endDate != null ? this.endDate.equals(event.endDate) : event.endDate == null) {
                                if (this.image != null ? this.image.equals(event.image) : event.image == null) {
                                    if (this.locationName != null ? this.locationName.equals(event.locationName) : event.locationName == null) {
                                        if (this.locationLongitude != null ? this.locationLongitude.equals(event.locationLongitude) : event.locationLongitude == null) {
                                            if (this.locationLatitude != null)
                                                return this.locationLatitude.equals(event.locationLatitude);
                                            return event.locationLatitude == null;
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
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;

    }

    public String getBio() {
        return this.bio;
    }

    public Long getEndDate() {
        return this.endDate;
    }

    public int getID() {
        return this.ID;
    }

    public String getImage() {
        return this.image;
    }

    public Double getLocationLatitude() {
        return this.locationLatitude;
    }

    public Double getLocationLongitude() {
        return this.locationLongitude;
    }

    public String getLocationName() {
        return this.locationName;
    }

    public String getName() {
        return this.name;
    }

    public int getPrivacy() {
        return this.privacy;
    }

    public Integer getServerID() {
        return this.serverID;
    }

    public Long getStartDate() {
        return this.startDate;
    }

    /**
     * Combines the same twelve fields as equals, in declaration order, as a base-31 polynomial
     * with 0 standing for null, so equal events hash alike. For example, with ID = 2 and every
     * other field null, zero or false, the result is 2 * 31^11, which overflows int and wraps as
     * usual.
     */
    @Override
    public int hashCode() {
        int result = ((this.ID * 31 + (this.serverID != null ? this.serverID.hashCode() : 0)) * 31 + (this.name != null ? this.name.hashCode() : 0)) * 31 + (this.bio != null ? this.bio.hashCode() : 0);

        result = ((result * 31 + this.privacy) * 31 + (this.startDate != null ? this.startDate.hashCode() : 0)) * 31 + (this.endDate != null ? this.endDate.hashCode() : 0);

        result = (result * 31 + (this.image != null ? this.image.hashCode() : 0)) * 31 + (this.locationName != null ? this.locationName.hashCode() : 0);

        result = (result * 31 + (this.locationLongitude != null ? this.locationLongitude.hashCode() : 0)) * 31 + (this.locationLatitude != null ? this.locationLatitude.hashCode() : 0);

        return result * 31 + (this.autoAddTracks ? 1 : 0);
    }

    public boolean isAutoAddTracks() {
        return this.autoAddTracks;
    }

    public void setAutoAddTracks(boolean autoAddTracks) {
        this.autoAddTracks = autoAddTracks;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    /**
     * Expects every key to be present. ID, Privacy and AutoAddTracks are unboxed with intValue, so
     * a missing or null value in any of them throws NullPointerException, while the other fields
     * accept null. AutoAddTracks reads as true only when the stored value is exactly 1, so 2 or -1
     * gives false.
     */
    @Override
    public void setContent(ContentValues values) {
        this.ID = values.getAsInteger("ID").intValue();
        this.serverID = values.getAsInteger("ServerID");
        this.name = values.getAsString("Name");
        this.bio = values.getAsString("Bio");
        this.privacy = values.getAsInteger("Privacy").intValue();
        this.startDate = values.getAsLong("StartDate");
        this.endDate = values.getAsLong("EndDate");
        this.image = values.getAsString("Image");
        this.locationName = values.getAsString("LocationName");
        this.locationLongitude = values.getAsDouble("LocationLongitude");
        this.locationLatitude = values.getAsDouble("LocationLatitude");
        this.autoAddTracks = (values.getAsInteger("AutoAddTracks").intValue() == 1);
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLocationLatitude(Double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public void setLocationLongitude(Double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public void setServerID(Integer serverID) {
        this.serverID = serverID;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    /**
     * Writes all twelve columns, including ID, keeping null fields as null entries; autoAddTracks
     * becomes 1 or 0, the form setContent tests for.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("ID", Integer.valueOf(this.ID));
        values.put("ServerID", this.serverID);
        values.put("Name", this.name);
        values.put("Bio", this.bio);
        values.put("Privacy", Integer.valueOf(this.privacy));
        values.put("StartDate", this.startDate);
        values.put("EndDate", this.endDate);
        values.put("Image", this.image);
        values.put("LocationName", this.locationName);
        values.put("LocationLongitude", this.locationLongitude);
        values.put("LocationLatitude", this.locationLatitude);
        values.put("AutoAddTracks", Integer.valueOf(this.autoAddTracks ? 1 : 0));

        return values;
    }

    @Override
    public String toString() {
        return "Event{ID=" + this.ID + ", serverID=" + this.serverID + ", name='" + this.name + '\'' + ", bio='" + this.bio + '\'' + ", privacy=" + this.privacy + ", startDate=" + this.startDate + ", endDate=" + this.endDate + ", image='" + this.image + '\'' + ", locationName='" + this.locationName + '\'' + ", locationLongitude=" + this.locationLongitude + ", locationLatitude=" + this.locationLatitude + ", autoAddTracks=" + this.autoAddTracks + '}';
    }
}
