/*
 * Combines settings, name, optional description, waypoints and cached totals into one route
 * snapshot.
 */
package com.evtevan.navigation.editor.model

data class RouteState(
    val settings: RouteSettings,
    val name: String,
    val description: String?,
    val waypoints: List<Waypoint> = mutableListOf(),
    val cache: RouteCache = RouteCache()
)
