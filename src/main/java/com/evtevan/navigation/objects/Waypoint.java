/*
 * Route point with a name, colour, note, position in the route and via flag. Jackson reads it from
 * API JSON, setContent reads it from the Waypoint table, and toContentValues writes it back. The
 * position is stored in the WPOrder column and the via flag in isViaPunt. The flag is kept as an
 * int, 0 or 1, so JSON sees a number, while getIsViaPunt and setIsViaPunt present it as a boolean.
 * The colour is stored by its enum constant name, such as "BLUE".
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Waypoint implements Positionable, Serializable
{
    public static final String TABLE_CREATION = "CREATE TABLE Waypoint (ID INTEGER PRIMARY KEY, " +
            "Longitude TEXT, Latitude TEXT, Name VARCHAR(255), " +
            "RouteID INTEGER, WPOrder INTEGER, Color VARCHAR(20), Note VARCHAR(512), isViaPunt TINYINT)";
    /**
     * Index on RouteID so that looking up a route's waypoints by RouteID can use it.
     */
    public static final String INDEX_ROUTEID = "CREATE INDEX Waypoint_RouteID ON Waypoint (RouteID);";

    @JsonProperty("ID")
    long ID;
    @JsonProperty("Name")
    String name;
    @JsonProperty("Longitude")
    double longitude;
    @JsonProperty("Latitude")
    double latitude;
    @JsonProperty("RouteID")
    int routeID;
    @JsonProperty("Order")
    int order;
    @JsonProperty("Color")
    WaypointColor color;
    @JsonProperty("Note")
    String note;
    @JsonProperty("ViaWaypoint")
    int viaWaypoint; // 0 = false, 1 = true.

    public WaypointColor getColor()
    {
        return color;
    }

    public long getID()
    {
        return ID;
    }

    /**
     * Only 1 counts as a via waypoint; getJsonViaPunt returns the raw number instead.
     */
    public boolean getIsViaPunt()
    {
        return viaWaypoint == 1;
    }

    public int getJsonViaPunt()
    {
        return viaWaypoint;
    }

    @Override
    public double getLatitude()
    {
        return latitude;
    }

    @Override
    public double getLongitude()
    {
        return longitude;
    }

    public String getName()
    {
        return name;
    }

    public String getNote()
    {
        return note;
    }

    public int getOrder()
    {
        return order;
    }

    public int getRouteID()
    {
        return routeID;
    }

    boolean isViaPunt()
    {
        return viaWaypoint == 1;
    }

    public void setColor(WaypointColor color)
    {
        this.color = color;
    }

    public void setContent(ContentValues content)
    {
        // getAsInteger is unboxed and widened to long, so a missing ID, RouteID or WPOrder value
        // throws a NullPointerException.
        ID = content.getAsInteger("ID");
        name = content.getAsString("Name");
        longitude = content.getAsDouble("Longitude");
        latitude = content.getAsDouble("Latitude");
        routeID = content.getAsInteger("RouteID");
        order = content.getAsInteger("WPOrder");
        // valueOf needs the exact constant name that toContentValues writes, such as "GREEN";
        // lowercase text such as "green" or a null value throws.
        color = WaypointColor.valueOf(content.getAsString("Color"));
        note = content.getAsString("Note");
        // Rows without an isViaPunt column are read as not via rather than failing on the
        // unboxing.
        if (content.containsKey("isViaPunt"))
            viaWaypoint = content.getAsInteger("isViaPunt");
        else
            viaWaypoint = 0;
    }

    public void setID(long ID)
    {
        this.ID = ID;
    }

    public void setIsViaPunt(boolean isViaPunt)
    {
        this.viaWaypoint = isViaPunt ? 1 : 0;
    }

    public void setJsonViaPunt(int viaWaypoint)
    {
        // Stores the number as given; a value such as 2 is kept but reads as not via in
        // getIsViaPunt.
        this.viaWaypoint = viaWaypoint;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public void setRouteID(int routeID)
    {
        this.routeID = routeID;
    }

    public ContentValues toContentValues()
    {
        ContentValues content = new ContentValues();

        content.put("ID", ID);
        content.put("Name", name);
        content.put("Longitude", longitude);
        content.put("Latitude", latitude);
        content.put("RouteID", routeID);
        content.put("WPOrder", order);
        // color.name() needs a colour, so a waypoint without one throws a NullPointerException
        // here.
        content.put("Color", color.name());
        content.put("Note", note);
        content.put("isViaPunt", viaWaypoint);

        return content;
    }
}
