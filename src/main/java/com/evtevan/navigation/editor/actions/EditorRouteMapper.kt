/*
 * Translates a route between the editor's RouteState and the RouteLocal and Waypoint records kept
 * in SharedRouteDatabase, and writes it back. Reading goes through getRouteState, which loads the
 * row for routeId and maps it and its waypoints into a RouteState. Saving goes through saveRoute,
 * which builds a RouteLocal with toRouteLocal, then inserts or updates it, then replaces every
 * stored waypoint of the route. Whether a row for routeId already exists decides which fields are
 * carried over from it, and that row is looked up again at each of those points.
 */
package com.evtevan.navigation.editor.actions

import com.evtevan.navigation.editor.activity.EditorActivity
import com.evtevan.navigation.editor.model.RouteState
import com.evtevan.navigation.objects.RouteAvoidSettings
import com.evtevan.navigation.objects.RouteLocal
import com.evtevan.navigation.objects.RouteSettings
import com.evtevan.navigation.objects.Waypoint
import com.evtevan.navigation.util.SharedRouteDatabase
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import java.util.concurrent.TimeUnit

/**
 * routeId never changes. When saveRoute inserts a new row, the id the database returns is set only
 * on the returned RouteLocal, and later lookups here still use routeId.
 */
class EditorRouteMapper(private val activity: EditorActivity, val routeId : Int) : AnkoLogger {
    // database instance
    val db = SharedRouteDatabase.getInstance(activity)

    /**
     * Returns null when no row has this id, and getRouteState then yields null too.
     */
    fun loadRouteLocal(): RouteLocal? = db.getRouteById(routeId)

    fun getExistingRoute(): RouteLocal? = db.getRouteById(routeId)

    /**
     * Builds a database Waypoint for the given route id and position. The editor's via-point value
     * is copied into jsonViaPunt as it is.
     */
    fun toWaypoint(routeId: Int, order: Int, waypoint: com.evtevan.navigation.editor.model.Waypoint): com.evtevan.navigation.objects.Waypoint {
        val stored = com.evtevan.navigation.objects.Waypoint()
        stored.name = waypoint.name
        stored.routeID = routeId
        stored.latitude = waypoint.lat
        stored.longitude = waypoint.long
        stored.order = order
        stored.color = waypoint.color
        stored.note = waypoint.note
        stored.jsonViaPunt = waypoint.viaWaypoint
        return stored
    }

    fun toRouteLocal(correctTimes: Boolean, state: RouteState) : RouteLocal {
        val routeLocal = RouteLocal()
        routeLocal.id = routeId

        // A route that already has a row keeps its serverID; a route with no row gets 0.
        routeLocal.serverID = if (getExistingRoute() != null) (getExistingRoute() as RouteLocal).serverID else 0
        routeLocal.name = state.name
        routeLocal.description = state.description
        routeLocal.modeEnum = state.settings.mode
        routeLocal.privacyEnum = state.settings.privacy
        // localOnly is stored as hasLocalChanges. On reading back, that value becomes localOnly.
        routeLocal.hasLocalChanges = state.settings.localOnly
        routeLocal.distance = state.cache.distance
        routeLocal.duration = state.cache.time

        // Always set to true for a route built from editor state.
        routeLocal.isDownloaded = true

        routeLocal.polyLine = ""

        // The stored lastUpdated is kept only when correctTimes is false and a row exists.
        // Otherwise it becomes the current time in whole seconds, with the milliseconds cut off:
        // 12,999 ms gives 12.
        routeLocal.lastUpdated = if (!correctTimes && getExistingRoute() != null) (getExistingRoute() as RouteLocal).lastUpdated else TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        // createdOn is copied from an existing row whatever correctTimes is, so only the save that
        // creates the row sets it.
        routeLocal.createdOn = if (getExistingRoute() != null) (getExistingRoute() as RouteLocal).createdOn else TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())

        // all the avoidance settings
        val settings = RouteSettings()
        val avoid = RouteAvoidSettings()
        avoid.setAvoidHighways(state.settings.avoidHighways)
        avoid.setAvoidTollroads(state.settings.avoidTollroads)
        avoid.setAvoidFerries(state.settings.avoidFerries)
        avoid.setAvoidDirtRoads(state.settings.avoidDirtRoads)
        avoid.setAvoidTunnels(state.settings.avoidTunnels)
        settings.setAvoid(avoid)
        routeLocal.setPrefs(settings)

        return routeLocal
    }

    fun getRouteState(): RouteState? = toRouteState(loadRouteLocal())

    /**
     * Returns null for a null route. closeRoute is not stored, so it always comes back false.
     * Waypoints are reloaded by route id, in the order the database returns them, and each is
     * mapped back to the editor model.
     */
    fun toRouteState(local: RouteLocal?): RouteState? {
        if (local == null) return null

        return RouteState(
            com.evtevan.navigation.editor.model.RouteSettings(
                privacy = local.privacyEnum,
                mode = local.modeEnum,
                localOnly = local.hasLocalChanges,
                closeRoute = false,
                avoidHighways = local.prefs.avoid.avoidHighways,
                avoidTollroads = local.prefs.avoid.avoidTollroads,
                avoidFerries = local.prefs.avoid.avoidFerries,
                avoidTunnels = local.prefs.avoid.avoidTunnels,
                avoidDirtRoads = local.prefs.avoid.avoidDirtRoads
            ),
            local.name,
            local.description,
            ArrayList(db.getWaypointsByRouteId(local.id).map { com.evtevan.navigation.editor.model.Waypoint(
            it.name,
            it.latitude,
            it.longitude,
            it.color,
            it.note,
            it.jsonViaPunt)
        }))

    }

    /**
     * The route row is written first, so a newly inserted route has its id before the waypoints
     * that reference it are stored.
     */
    fun saveRoute(correctTimes : Boolean, state: RouteState) : RouteLocal {
        // create/modify route in database
        val route = toRouteLocal(correctTimes, state)
        if (getExistingRoute() != null) db.updateRoute(route) else {
            // addRoute returns the new row id as a Long, which is narrowed to Int here.
            route.id = db.addRoute(route).toInt() }

        info { "Saved route $state to $route" }

        // clear existing waypoints and store new ones
        db.deleteWaypointsByRouteId(route.id)
        // The list index becomes each waypoint's order, so three waypoints get orders 0, 1 and 2.
        // The old rows were deleted just before, so saving the same state twice leaves no
        // duplicates.
        state.waypoints.forEachIndexed { index, waypoint -> db.addWaypoint(toWaypoint(route.id, index, waypoint)) }

        return route
    }
}
