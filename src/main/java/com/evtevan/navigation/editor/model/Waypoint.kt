package com.evtevan.navigation.editor.model

import com.evtevan.navigation.objects.Favorite
import com.evtevan.navigation.objects.WaypointColor

/**
 * Data class equality compares every field, so waypoints at the same place differ if their names
 * differ.
 */
data class Waypoint(
    val name: String,
    val lat: Double,
    val long: Double,
    val color: WaypointColor,
    val note: String?,
    val viaWaypoint: Int
) {
    companion object {
        /**
         * A stored location (favourite) becomes a new waypoint of the same name and place.
         */
        fun fromStoredLocation(favorite: Favorite): Waypoint = favorite.toGeo().toWaypoint(favorite.name)
    }
}
