/*
 * Extension functions convert between the editor's route model, HERE SDK types and Android
 * resources. Route modes map to icons, HERE transport modes and a cycling successor, and privacy
 * levels map to localized strings. Waypoints and favourites become GeoCoordinates, and a
 * GeoCoordinate becomes a display string or a default waypoint.
 */
package com.evtevan.navigation.editor.model

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.routing.RouteOptions
import com.evtevan.navigation.R
import com.evtevan.navigation.objects.Favorite
import com.evtevan.navigation.objects.Route
import com.evtevan.navigation.objects.WaypointColor

/**
 * Steps through the modes in declaration order, and the modulo wraps the last one back to the
 * first: with three modes, ordinal 2 gives index 0.
 */
fun Route.Mode.next(): Route.Mode =
    Route.Mode.values()[(ordinal + 1) % Route.Mode.values().size]

fun Route.Mode.toDrawable(context: Context): Drawable? =
    ContextCompat.getDrawable(
        context,
        when (this) {
            Route.Mode.DRIVE -> R.drawable.icon_editor_drive
            Route.Mode.BIKE -> R.drawable.icon_editor_bicycle
            Route.Mode.WALK -> R.drawable.icon_editor_walk
        }
    )

fun Waypoint.toGeo(): GeoCoordinate =
    GeoCoordinate(lat, long)

fun Route.Mode.toHERE(): RouteOptions.TransportMode = when (this) {
    Route.Mode.DRIVE -> RouteOptions.TransportMode.CAR
    Route.Mode.BIKE -> RouteOptions.TransportMode.BICYCLE
    Route.Mode.WALK -> RouteOptions.TransportMode.PEDESTRIAN
}

/**
 * Rounds each axis to five decimals, so 52.123456 becomes 52.12346; the format uses the default
 * locale, so the decimal separator can vary.
 */
fun GeoCoordinate.toLatLongString(): String {
    val latString = String.format("%.5f", latitude)
    val longString = String.format("%.5f", longitude)
    return "$latString, $longString"
}

fun Route.Privacy.toUserString(context: Context): String = when (this) {
    Route.Privacy.PUBLIC -> context.getString(R.string.sharing_public)
    Route.Privacy.FRIENDS -> context.getString(R.string.sharing_friends)
    Route.Privacy.PRIVATE -> context.getString(R.string.sharing_just_me)
}

/**
 * The new waypoint is always blue, has no note and has viaWaypoint 0.
 */
fun GeoCoordinate.toWaypoint(name: String): Waypoint =
    Waypoint(
        name = name,
        lat = latitude,
        long = longitude,
        color = WaypointColor.BLUE,
        note = null,
        viaWaypoint = 0
    )

fun Favorite.toGeo(): GeoCoordinate =
    GeoCoordinate(latitude, longitude)
