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
         * A stored location (favourite) becomes a blue waypoint of the same name and place, with no
         * note.
         */
        fun fromStoredLocation(favorite: Favorite): Waypoint =
            Waypoint(favorite.name, favorite.latitude, favorite.longitude, WaypointColor.BLUE, null, 0)
    }
}
