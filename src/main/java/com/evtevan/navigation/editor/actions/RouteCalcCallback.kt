/*
 * Handles a successful routing result. It drops the result if a newer request has been made since.
 * Otherwise it shows the route on the map and builds a RouteCache from the route length and the
 * traffic-free travel time. When road snapping is on and an earlier history entry exists,
 * waypoints that are new compared with that entry are moved to the road coordinates the router
 * matched. The outcome replaces the current history entry, is saved with correctTimes false, and
 * updates the stats.
 */
package com.evtevan.navigation.editor.actions

import com.here.android.mpa.routing.Route
import com.evtevan.navigation.editor.model.RouteCache
import com.evtevan.navigation.editor.model.RouteState
import org.jetbrains.anko.info

internal class RouteCalcCallback(
        private val route: RouteState,
        private val calculator: RouteCalculator,
        private val currentRoute: RouteState,
        private val recordHistory: Boolean,
        private val recalculate: Boolean) :
        (Route) -> Unit {
    override fun invoke(calcRoute: Route) {
        onRouteCalculated(calcRoute)
    }

    fun onRouteCalculated(calcRoute: Route) {
        // This runs before the staleness check, so every incrementLoadCount in applyRoute is
        // balanced even when the result is discarded.
        calculator.presenter.decrementLoadCount()
        // This is a reference comparison. applyRoute stores the exact object it sends, and a later
        // request overwrites it, so a late result for an older route returns here without touching
        // the map, history or database.
        if (calculator.requestedRoute !== route) return
        calculator.parent.mapController.showRoute(calcRoute)
        // Sum the travel times of all sublegs, ignoring traffic
        val ttas = (0..(calcRoute.sublegCount - 1)).map { calcRoute.getTtaExcludingTraffic(it) }
        // The `!!` requires every subleg to have a traffic-free TTA; a null throws here.
        val duration = ttas.sumBy { it!!.duration }
        calculator.info { "Requested TTA: $duration" }
        val cache = RouteCache(
                distance = calcRoute.length.toDouble(),
                time = duration.toDouble())
        // Edits made since the request that need no routing, such as a new name, stay.
        var newRoute = calculator.route.copy(cache = cache)
        // Snap waypoints that differ from the previous history entry to their matched road coordinates
        if (calculator.parent.editorPreferences.moveWaypointsToRoad && calculator.manager.historyPointer > 0) {
            val oldWaypoints = calculator.manager.history[calculator.manager.historyPointer - 1].waypoints
            val newWaypoints = oldWaypoints + newRoute.waypoints
            // Remove waypoints that are in both routes
            val neutralPoints = newWaypoints
                    .groupBy { it.hashCode() }
                    .filter { it.value.size == 1 }.values

            // Set only when at least one waypoint actually gets snapped.
            var pointsChanged = false
            val tiedWaypoints = newRoute.waypoints.toMutableList()
            // Grouping by hash code keeps only values that occur once across both lists. For
            // example, old [A, B] and new [A, C] leave B and C, and only C passes the check below.
            // A waypoint repeated within the new route also drops out.
            for (waypoint in neutralPoints.flatten()) {
                if (waypoint in newRoute.waypoints) {
                    val index = newRoute.waypoints.indexOf(waypoint)
                    // The waypoint's index in the current route is used as the index into the
                    // router's waypoints. calculateRoute added those in the same list order.
                    val calcWp = calcRoute.routeWaypoints[index]!!
                    // Exact equality means a waypoint moved since the request was sent keeps its
                    // new position instead of being snapped.
                    if (calcWp.originalPosition.latitude == waypoint.lat
                            && calcWp.originalPosition.longitude == waypoint.long) {
                        if (calcWp.roadInfo != null) {
                            tiedWaypoints[index] = newRoute.waypoints[index].copy(
                                lat = calcWp.roadInfo!!.matchedCoordinate!!.latitude,
                                long = calcWp.roadInfo!!.matchedCoordinate!!.longitude)
                            // Set this to true to push the new route after processing
                            pointsChanged = true
                        }
                    }
                }
            }
            // The map and editor are refreshed a second time only when coordinates changed.
            if (pointsChanged) {
                newRoute = newRoute.copy(waypoints = tiedWaypoints)
                calculator.parent.mapController.setWaypoints(tiedWaypoints)
                calculator.presenter.showRoute(newRoute)
            }
        }
        // This replaces rather than pushes, so adding the cache and snapped points creates no
        // extra history entry.
        calculator.manager.replaceCurrent(newRoute)
        calculator.parent.activity.databaseController.saveRoute(
            correctTimes = false,
            state = newRoute)
        calculator.presenter.updateRouteStats(cache)
    }
}
