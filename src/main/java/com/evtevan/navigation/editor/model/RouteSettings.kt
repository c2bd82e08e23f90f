/*
 * Groups a route's chosen privacy, travel mode and boolean flags, including five road-feature
 * avoidances, into one immutable value.
 */
package com.evtevan.navigation.editor.model

import com.evtevan.navigation.objects.Route

data class RouteSettings(
    val privacy: Route.Privacy,
    val mode: Route.Mode,
    val closeRoute: Boolean,
    val localOnly: Boolean,
    val avoidHighways: Boolean,
    val avoidTollroads: Boolean,
    val avoidFerries: Boolean,
    val avoidTunnels: Boolean,
    val avoidDirtRoads: Boolean
)
