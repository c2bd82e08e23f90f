/*
 * Models a route's point of interest and moves it between three forms. It is read from JSON
 * through the Jackson key names on the constructor, written as an Android ContentValues row for
 * the PointOfInterest table, and rebuilt from such a row by fromContentValue. The companion object
 * names the table and its columns and builds the matching create statements. The keys used in
 * toContentValue, fromContentValue and the schema must stay in step.
 */
package com.evtevan.navigation.objects

import android.content.ContentValues

import com.fasterxml.jackson.annotation.JsonProperty

class PointOfInterest {
    /**
     * Comes from the JSON "ID" field, but is stored in the Rid column rather than the ID column.
     */
    private val id: Int
    private val name: String
    private val routeId: Int
    private val latitude: Double
    private val longitude: Double
    private val type: String

    /**
     * The annotations name the JSON key that is read into each parameter.
     */
    constructor(
        @JsonProperty("ID") id: Int,
        @JsonProperty("Name") name: String,
        @JsonProperty("RouteID") routeId: Int,
        @JsonProperty("Latitude") latitude: Double,
        @JsonProperty("Longitude") longitude: Double,
        @JsonProperty("Type") type: String
    ) {
        this.id = id
        this.name = name
        this.routeId = routeId
        this.latitude = latitude
        this.longitude = longitude
        this.type = type
    }

    fun getType(): String {
        return this.type
    }

    fun getLatitude(): Double {
        return this.latitude
    }

    fun getLongitude(): Double {
        return this.longitude
    }

    fun getId(): Int {
        return this.id
    }

    fun getName(): String {
        return this.name
    }

    fun getRouteId(): Int {
        return this.routeId
    }

    /**
     * Returns the same icon name for every point, whatever its type.
     */
    fun waypoint_icon(): String {
        return "waypoint_icon_blue_1"
    }

    /**
     * Fills every column except ID, which the AUTOINCREMENT primary key assigns on insert. The
     * object's own id goes into Rid.
     */
    fun toContentValue(): ContentValues {
        val cv: ContentValues = ContentValues()
        cv.put(PARAM_RID, getId())
        cv.put(PARAM_NAME, getName())
        cv.put(PARAM_LATITUDE, getLatitude())
        cv.put(PARAM_LONGITUDE, getLongitude())
        cv.put(PARAM_ROUTE_ID, routeId)
        cv.put(PARAM_TYPE, type)

        return cv
    }

    companion object {
        @JvmStatic
        val TABLE_NAME = "PointOfInterest"
        @JvmStatic
        val PARAM_ID = "ID"
        @JvmStatic
        val PARAM_RID = "Rid"
        @JvmStatic
        val PARAM_NAME = "Name"
        @JvmStatic
        val PARAM_LATITUDE = "Latitude"
        @JvmStatic
        val PARAM_LONGITUDE = "Longitude"
        @JvmStatic
        val PARAM_ROUTE_ID = "RouteID"
        @JvmStatic
        val PARAM_TYPE = "Type"

        /**
         * Has the same schema as CREATE_TABLE_IF_NOT_EXISTS, but this one fails if the table
         * already exists.
         */
        @JvmStatic
        val CREATE_TABLE = ("CREATE TABLE " + TABLE_NAME + " ("
                + PARAM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PARAM_RID + " INTEGER, "
                + PARAM_LONGITUDE + " TEXT, "
                + PARAM_LATITUDE + " TEXT, "
                + PARAM_NAME + " VARCHAR(255), "
                + PARAM_ROUTE_ID + " INTEGER, "
                + PARAM_TYPE + " VARCHAR(255)"
                + ")")

        @JvmStatic
        val CREATE_TABLE_IF_NOT_EXISTS = ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + PARAM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PARAM_RID + " INTEGER, "
                + PARAM_LONGITUDE + " TEXT, "
                + PARAM_LATITUDE + " TEXT, "
                + PARAM_NAME + " VARCHAR(255), "
                + PARAM_ROUTE_ID + " INTEGER, "
                + PARAM_TYPE + " VARCHAR(255)"
                + ")")

        @JvmStatic
        fun fromContentValue(cv: ContentValues): PointOfInterest {
            return PointOfInterest(
                id = cv.getAsInteger(PARAM_RID),
                latitude = cv.getAsDouble(PARAM_LATITUDE),
                longitude = cv.getAsDouble(PARAM_LONGITUDE),
                name = cv.getAsString(PARAM_NAME),
                routeId = cv.getAsInteger(PARAM_ROUTE_ID),
                type = cv.getAsString(PARAM_TYPE)
            )
        }
    }
}
