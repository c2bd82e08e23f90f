/*
 * Holds the editor's route history and turns route edits into routing requests. transformRoute
 * applies an edit to the current entry, either pushing or replacing it, then hands the result to
 * applyRoute. applyRoute saves it, updates the map and stats, and asks CoreRouter for a route when
 * there are two or more waypoints. Successful results go to RouteCalcCallback, which reads back
 * requestedRoute, manager and presenter. Errors decrement the load count and are reported in a
 * dialog or toast. createRouter must run before any recalculating request because router is
 * lateinit.
 */
package com.evtevan.navigation.editor.actions

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.here.android.mpa.routing.CoreRouter
import com.here.android.mpa.routing.DynamicPenalty
import com.here.android.mpa.routing.Route
import com.here.android.mpa.routing.RouteOptions
import com.here.android.mpa.routing.RoutePlan
import com.here.android.mpa.routing.RouteResult
import com.here.android.mpa.routing.RouteWaypoint
import com.here.android.mpa.routing.RoutingError
import com.evtevan.navigation.R
import com.evtevan.navigation.editor.model.RouteCache
import com.evtevan.navigation.editor.model.RouteState
import com.evtevan.navigation.editor.model.toGeo
import com.evtevan.navigation.editor.model.toHERE
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.info

class RouteCalculator(val parent: EditorActions, private val initialRoute: RouteState) : AnkoLogger {

    /**
     * The route we are going to use
     */
    val route
        get() = manager.current

    /**
     * The history starts at initialRoute; route reads its current entry, and RouteCalcCallback
     * replaces that entry when a result arrives.
     */
    val manager = RouteHistory(this, initialRoute)

    /**
     * This is assigned only in createRouter. A recalculating applyRoute with two or more waypoints
     * throws before that.
     */
    lateinit var router: CoreRouter

    /**
     * The route of the latest routing request; a result for any other route is outdated.
     */
    var requestedRoute: RouteState? = null

    /**
     * Transform the route and recalculate it.
     * @param push Whether the transformed route is pushed to the history or replaces the current entry
     * @param recordHistory Passed on to the activity along with the route
     * @param recalculate Whether to ask the HERE API for the actual route
     * @param action Any changes to make to the route before recalculating
     */
    fun transformRoute(
        push: Boolean = true,
        recordHistory: Boolean = true,
        recalculate: Boolean = true,
        action: RouteState.() -> RouteState = IdentityRouteFunction
    ) {
        // The action runs with the current entry as receiver. The default returns it unchanged, so
        // a call without an action reapplies the current route.
        val new = action(route)
        // Pushing adds a new history entry. Replacing overwrites the current one, as createRouter
        // does for the initial route.
        if (push) {
            manager.push(new)
        } else {
            manager.replaceCurrent(new)
        }

        applyRoute(recordHistory, new, recalculate)
    }

    /**
     * The plan's waypoints are added in list order, and each avoid flag is inverted into the
     * matching allowed option. The route type is always FASTEST.
     */
    fun CoreRouter.calculateRoute(
        route: RouteState,
        onResult: (Route) -> Unit,
        onError: (RoutingError) -> Unit
    ) {
        val plan = RoutePlan()
        route.waypoints.map { RouteWaypoint(it.toGeo()) }.forEach { plan.addWaypoint(it) }
        val options = RouteOptions()
        options.setTransportMode(route.settings.mode.toHERE())
        options.setRouteType(RouteOptions.Type.FASTEST)
        options.setHighwaysAllowed(!route.settings.avoidHighways)
        options.setTollRoadsAllowed(!route.settings.avoidTollroads)
        options.setFerriesAllowed(!route.settings.avoidFerries)
        options.setTunnelsAllowed(!route.settings.avoidTunnels)
        options.setDirtRoadsAllowed(!route.settings.avoidDirtRoads)
        plan.setRouteOptions(options)
        info { "Converted $route to ${plan.routeOptions}" }
        // The penalty is set on the router object itself on every call, keeping traffic out of the
        // calculation just as RouteCalcCallback reads traffic-free times.
        val penalty = DynamicPenalty()
        penalty.setTrafficPenaltyMode(Route.TrafficPenaltyMode.DISABLED)
        setDynamicPenalty(penalty)
        calculateRoute(plan, object : CoreRouter.Listener {
            override fun onCalculateRouteFinished(result: List<RouteResult>, error: RoutingError) {
                // NONE, or VIOLATES_OPTIONS with at least one result, passes the first result on.
                // Any other error, including VIOLATES_OPTIONS with an empty list, goes to onError.
                when (error) {
                    RoutingError.NONE -> {
                        info { "Got a result for route $route: $result" }
                        onResult(result[0].route)
                    }
                    else -> {
                        // A route that violates the options is still usable if one was found
                        if (error == RoutingError.VIOLATES_OPTIONS && result.size > 0) {
                            info { "Got error ${error.name} but still a result for route $route: $result" }
                            onResult(result[0].route)
                        } else {
                            info { "Error ${error.name} calculating route $route." }
                            onError(error)
                        }
                    }
                }
            }

            override fun onProgress(percentage: Int) {}
        })
    }

    fun applyRoute(recordHistory: Boolean = true, route: RouteState, recalculate: Boolean = true) {
        debug { "Updated route: $route" }
        // Saved before any routing request with the caller's recordHistory as correctTimes; later
        // saves pass false.
        parent.activity.databaseController.saveRoute(recordHistory, route)
        val waypoints = route.waypoints.map { it.toGeo() }
        parent.mapController.setWaypoints(route.waypoints)
        parent.mapController.setPedestrianFeatures(route.settings.mode)
        presenter.updateRouteStats(route.cache)
        // Fewer than two waypoints means there is nothing to route.
        if (waypoints.size < 2) {
            // Clearing this makes any pending result fail the identity check in RouteCalcCallback.
            requestedRoute = null
            parent.mapController.showRoute(null)
            // The current entry gets a zeroed cache so the stats show no distance or time.
            route.copy(cache = RouteCache(
                distance = 0.0,
                time = 0.0
            )).let {
                manager.replaceCurrent(it)
                // Already saved above with the caller's recordHistory, so this save passes false.
                parent.activity.databaseController.saveRoute(
                    correctTimes = false,
                    state = it)
                presenter.updateRouteStats(it.cache)
            }
        } else {
            // With recalculate false, requestedRoute keeps its old value, so a still-pending
            // result for that earlier route can be applied.
            if (recalculate) {
                // This is matched by decrementLoadCount in either RouteCalcCallback or the error
                // lambda below.
                presenter.incrementLoadCount()
                // This object's identity is what RouteCalcCallback compares results against.
                requestedRoute = route
                router.calculateRoute(route,
                    RouteCalcCallback(route, this, route, recordHistory, recalculate),
                    { error ->
                        presenter.decrementLoadCount()
                        // Known errors map to a string resource, and -1 marks every other error.
                        val message = when (error) {
                            RoutingError.NETWORK_COMMUNICATION, RoutingError.NO_CONNECTIVITY ->
                                R.string.route_calculation_failed_network
                            RoutingError.GRAPH_DISCONNECTED ->
                                R.string.route_calculation_failed_graphdisconnected
                            RoutingError.INSUFFICIENT_MAP_DATA ->
                                R.string.route_calculation_failed_insufficientdata
                            RoutingError.VIOLATES_OPTIONS, RoutingError.CANNOT_DO_PEDESTRIAN,
                            RoutingError.GRAPH_DISCONNECTED_CHECK_OPTIONS,
                            RoutingError.NO_END_POINT_CHECK_OPTIONS ->
                                R.string.route_calculation_failed_violatesoptions
                            else -> -1
                        }
                        // Unmapped errors get a generic toast showing the error's ordinal.
                        if (message == -1) {
                            Toast.makeText(
                                parent.activity,
                                parent.activity.getString(R.string
                                    .route_calculation_failed_permanent) + " " + parent.activity.getString(
                                        R.string.route_calculation_failed_permanent_error_code,
                                        error.ordinal.toString()),
                                Toast.LENGTH_LONG).show()
                        } else {
                            // Mapped errors get a dialog, but only while the activity is not
                            // finishing.
                            if (!parent.activity.isFinishing) {
                                AlertDialog.Builder(parent.activity)
                                    .setTitle(R.string.route_calculation_failed_permanent)
                                    .setMessage("${parent.activity.getString(message)}.\n\n" + parent.activity.getString(
                                        R.string.route_calculation_failed_permanent_error_line,
                                        error.ordinal.toString()))
                                    .setPositiveButton(R.string.ok, null)
                                    .show()
                            }
                        }
                    }
                )
            }
        }
        // This runs on every path and receives the route as passed in, not the zero-cache copy
        // made above.
        presenter.showRoute(route)
    }

    fun createRouter() {
        router = CoreRouter()
        // This replaces the current entry with itself without recording history, starting the
        // first calculation for initialRoute.
        transformRoute(push = false, recordHistory = false, recalculate = true)
    }

    /**
     * This is read through parent.editorMode on every access rather than stored.
     */
    val presenter
        get() = parent.editorMode
}
