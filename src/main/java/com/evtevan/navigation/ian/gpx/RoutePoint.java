/*
 * Holds one mutable route coordinate with display data (name, note, type, colour, number) and a
 * via-point flag. Jackson builds instances through the annotated constructor, while code uses the
 * other constructors, each of which fills a different subset of fields. equals and hashCode cover
 * coordinates, number, name, type, colour and note but leave out the via-point flag, so two points
 * that differ only in that flag compare equal and share a hash.
 */
package com.evtevan.navigation.ian.gpx;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evtevan.navigation.objects.WaypointColor;

/**
 * Representation of a route point.
 */
public class RoutePoint implements Point {
    boolean isViaPoint = false;
    double lat;
    double lon;
    WaypointColor color;
    String name;
    String note;
    /**
     * -1 is the number for points created through the three- and six-argument constructors, which
     * never take a number.
     */
    int number = -1;
    Type type;
    /**
     * No JSON property maps to isViaPoint, so deserialized points always keep its false default.
     */
    @JsonCreator
    public RoutePoint(@JsonProperty("lat") double lat, @JsonProperty("lon") double lon,
                      @JsonProperty("name") String name, @JsonProperty("type") Type type, @JsonProperty("number") int number,
                      @JsonProperty("color") WaypointColor color, @JsonProperty("note") String note) {
        this.lat = lat;
        this.lon = lon;
        this.name = name;
        this.type = type;
        this.number = number;
        this.color = color;
        this.note = note;
    }

    public RoutePoint(double lat, double lon, Type type) {
        // Delegates with no name, no note and the via-point flag off, so such a point has number
        // -1 and no colour.
        this(lat, lon, type, null, null, false);
    }

    public RoutePoint(double lat, double lon, Type type, String name, String note, boolean isViaPoint) {
        this.lat = lat;
        this.lon = lon;
        this.name = name;
        this.type = type;
        this.number = -1;
        this.color = null;
        this.note = note;
        this.isViaPoint = isViaPoint;
    }

    /**
     * This constructor never assigns name, so points built through it have a null name.
     */
    public RoutePoint(double lat, double lon, Type type, WaypointColor color, int number,
                      String note, boolean isViaPoint) {
        this.lat = lat;
        this.lon = lon;
        this.type = type;
        this.number = number;
        this.color = color;
        this.note = note;
        this.isViaPoint = isViaPoint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RoutePoint that = (RoutePoint) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
        // bit-based hashing in hashCode so equal points always hash alike.
        if (Double.compare(that.lat, lat) != 0) return false;
        if (Double.compare(that.lon, lon) != 0) return false;
        if (number != that.number) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (type != that.type) return false;
        if (color != that.color) return false;
        return note != null ? note.equals(that.note) : that.note == null;

    }

    public WaypointColor getColor() {
        return color;
    }

    /**
     * Only the constructors set this flag; there is no setter for it.
     */
    public boolean getIsViaPunt() {
        return isViaPoint;
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public double getLon() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public int getNumber() {
        return number;
    }

    public Type getType() {
        return type;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds each double's 64 bits into an int by XOR-ing the high half into the low half, then
        // combines the fields with the usual multiply-by-31 chain in the same field set that
        // equals compares.
        temp = Double.doubleToLongBits(lat);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lon);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + number;
        return result;
    }

    public void setColor(WaypointColor color) {
        this.color = color;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Each constant is read from and written to JSON under its own name.
     */
    public enum Type {
        @JsonProperty("LOCATION")
        LOCATION,
        @JsonProperty("ROUTEWAYPOINT")
        ROUTEWAYPOINT,
        @JsonProperty("SEARCH")
        SEARCH,
        @JsonProperty("DESTINATION")
        DESTINATION,
        @JsonProperty("FAVORITE")
        FAVORITE
    }
}
