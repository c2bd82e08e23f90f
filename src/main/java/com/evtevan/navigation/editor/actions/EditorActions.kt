/*
 * Handles the route editor's user actions: adding, moving and deleting waypoints, naming and
 * describing the route, changing transport mode and map scheme, sharing, deleting favorites and
 * starting navigation. Route edits go through RouteCalculator.transformRoute, whose block receives
 * the current route state as its receiver and returns a changed copy. Map work goes to
 * EditorMapController and screen changes to the activity's view. Actions that first need a name or
 * text get it from a dialog or from reverse geocoding, so the route changes inside that callback.
 * Editor options are read from EditorPreferences each time they are needed.
 */
package com.evtevan.navigation.editor.actions

import android.content.DialogInterface
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.search.ErrorCode
import com.here.android.mpa.search.Location
import com.here.android.mpa.search.ResultListener
import com.here.android.mpa.search.ReverseGeocodeRequest
import com.evtevan.navigation.R
import com.evtevan.navigation.editor.activity.EditorActivity
import com.evtevan.navigation.editor.model.RouteState
import com.evtevan.navigation.editor.model.Waypoint
import com.evtevan.navigation.editor.model.next
import com.evtevan.navigation.editor.model.toGeo
import com.evtevan.navigation.editor.model.toWaypoint
import com.evtevan.navigation.editor.mvp.view.EditorView
import com.evtevan.navigation.editor.mvp.view.NavTab
import com.evtevan.navigation.ian.NavigationActivity_
import com.evtevan.navigation.ian.controllers.navigation.FreeRideNavigationMethod
import com.evtevan.navigation.ian.controllers.navigation.NavigationMethod
import com.evtevan.navigation.ian.controllers.navigation.RouteWaypointsNavigationMethod
import com.evtevan.navigation.objects.Favorite
import com.evtevan.navigation.objects.Route
import com.evtevan.navigation.search.SearchResult
import com.evtevan.navigation.ui.editorbubble.TextInputDialog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.share
import org.jetbrains.anko.uiThread
import java.util.Locale

/**
 * Creates the map controller, the route calculator seeded with initRoute and the preferences
 * wrapper once, when constructed.
 */
class EditorActions(val activity: EditorActivity, initRoute: RouteState) {

    val mapController: EditorMapController = EditorMapController(activity)
    private val stateController: RouteCalculator = RouteCalculator(this, initRoute)

    private val settings: EditorPreferences = EditorPreferences(activity)

    /**
     * Read-only accessors that expose the private preferences and route calculator to other
     * classes.
     */
    val editorPreferences: EditorPreferences
        get() = settings

    val stateControllerRef: RouteCalculator
        get() = stateController

    val editorMode: EditorView
        get() = activity.view

    /**
     * Builds the public share link from the app language string and the server id, with a
     * mode=share query; a route that has no server id gives an empty string.
     */
    private fun buildShareUrl(serverId: Int?): String {
        if (serverId != null) {
            val res = activity.resources
            val query = "mode=share"
            val url = "https://www.tourplanner.example/" +
                res.getString(R.string.app_language) + "/social/route/" + serverId
            return "$url?$query"
        } else {
            return ""
        }
    }

    /**
     * Creates a waypoint named by the user or by defaultName, appends it to the end of the route
     * as a new state, then passes it to onComplete.
     */
    fun addWaypoint(geo: GeoCoordinate, defaultName: String, onComplete: (Waypoint) -> Unit) {

        val onNameEntered: (String) -> Unit =  { name ->
            val waypoint = geo.toWaypoint(name)

            stateController.transformRoute { val state = this
                state.copy(waypoints = state.waypoints + waypoint)
            }

            onComplete(waypoint)
        }

        // The dialog is prefilled with defaultName; with the preference off, no dialog opens and
        // defaultName is used directly.
        if (settings.askForRouteName) {
            val editMsg = activity.getString(R.string.ian_editor_action_name_waypoint)
            TextInputDialog.showTextInputDialog(activity, editMsg, onNameEntered, defaultName)
        } else {
            onNameEntered.invoke(defaultName)
        }
    }

    fun syncFavorite(favorite: Favorite) {
        // The server delete runs on a background thread; the result is handled on the UI thread
        // because it touches the database, the view and the map.
        doAsync {
            val response = activity.api.deleteFavorite(favorite.serverID)
            // A null response or any status other than "success" shows an error toast. The local
            // copy, the bubble and temporary focus are cleared only on success.
            uiThread {
                if (response != null && response.status == "success") {
                    activity.databaseController.db.deleteFavorite(favorite)
                    activity.view.refreshFavorites()
                    mapController.clearInfoBubble()
                    mapController.clearTempFocus()
                } else {
                    Toast.makeText(activity, R.string.error_communicating_server, Toast.LENGTH_SHORT)
                            .show()
                }
            }
        }
    }

    /**
     * Both open methods switch to the map tab and then add a marker for the item.
     */
    fun openFavorite(favorite: Favorite)  {
        editorMode.setViewMode(NavTab.MAP)
        mapController.addFavoriteMarker(favorite)
    }

    fun openSearchResult(result: SearchResult) {
        editorMode.setViewMode(NavTab.MAP)
        mapController.addSearchResultMarker(result)
    }

    /**
     * Looks up an address for geo in the device's locale and calls onComplete once with a name. On
     * success the address lines are joined, so two lines become one string separated by a comma
     * and a space. An error code or a missing location gives the generic name.
     */
    fun reverseGeocode(geo: GeoCoordinate, onComplete: (String) -> Unit) {
        val request = ReverseGeocodeRequest(geo)
        request.locale = Locale.getDefault()
        request.execute(object: ResultListener<Location> {
            override fun onCompleted(location: Location?, errorCode: ErrorCode?) {
                val name: String = when(errorCode) {
                    ErrorCode.NONE -> {
                        if (location == null) {
                            activity.getString(R.string.ian_editor_list_name_generic)
                        } else {
                            location.address!!.text.split("\n").joinToString(", ").trim()
                        }
                    }
                    else -> {
                        activity.getString(R.string.ian_editor_list_name_generic)
                    }
                }

                onComplete(name)
            }
        })
    }

    /**
     * Shared listener that only closes the dialog, used for the cancel button.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) { dialog.dismiss() }
    }

    /**
     * Lists three transport modes with the current one checked. The list position is used as the
     * Route.Mode ordinal, so the strings must stay in the enum's order. Picking one closes the
     * dialog and changes the route's mode.
     */
    fun showModeDialog() {
        val modes = listOf(activity.getString(R.string.activities_mode_0),
                activity.getString(R.string.activities_mode_1),
                activity.getString(R.string.activities_mode_2)).toTypedArray()

        AlertDialog.Builder(activity)
                .setSingleChoiceItems(
                        modes,
                        stateController.route.settings.mode.ordinal,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                                stateController.transformRoute { val state = this
                                    state.copy(settings = state.settings.copy(mode = Route.Mode.values()[which]))
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.cancel, DismissListener)
                .setCancelable(true)
                .setTitle(R.string.activities_mode)
                .show()
    }

    /**
     * Saves the current route (passing false), then starts navigation. A route with no waypoints
     * starts free-ride navigation by name and mode; otherwise waypoint navigation also gets the
     * saved id. The editor activity finishes afterwards.
     */
    fun startNavigation() {
        val savedRoute = activity.databaseController.saveRoute(false, activity.controller.stateController.route)
        val method: NavigationMethod = when {
            activity.controller.stateController.route.waypoints.isEmpty() -> FreeRideNavigationMethod(savedRoute.name, savedRoute.modeEnum)
            else -> RouteWaypointsNavigationMethod(savedRoute.name, savedRoute.id, savedRoute.modeEnum)
        }
        NavigationActivity_.createBuilder(activity).withMethod(method).start()

        activity.finish()
    }

    /**
     * Stored descriptions are HTML-encoded, so the text is decoded to plain text for editing. On
     * Android N and later the call uses the legacy-mode flag, because the one-argument call is
     * deprecated there.
     */
    fun editDescription() {
        var description = ""
        if (stateController.route.description != null) {
            description = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(stateController.route.description, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                Html.fromHtml(stateController.route.description).toString()
            }
        }

        val editMsg = activity.getString(R.string.ian_editor_action_description_route)
        TextInputDialog.showTextInputDialog(activity, editMsg, { newDescription ->
            if (newDescription != stateController.route.description) {
                stateController.transformRoute(recalculate = false) { val state = this
                    state.copy(description = if (newDescription == "") null else TextUtils.htmlEncode(newDescription))
                }
            }
        }, description, true)
    }

    /**
     * Renames the route with recalculate set to false, and only when the entered name differs from
     * the current one.
     */
    fun editName() {
        val editMsg = activity.getString(R.string.ian_editor_action_name_route)
        TextInputDialog.showTextInputDialog(activity, editMsg, { newName ->
            if (newName != stateController.route.name) {
                stateController.transformRoute(recalculate = false) { val state = this
                    state.copy(name = newName)
                }
            }
        }, stateController.route.name)
    }

    /**
     * Names the waypoint after the address under the map centre, adds it, then selects it on the
     * map.
     */
    fun addWaypointAtCenter() {
        val center = mapController.map.center

        reverseGeocode(center) { name: String ->
            this.addWaypoint(center, name) { waypoint ->
                mapController.selectWaypoint(waypoint)
            }
        }
    }

    /**
     * Shares only when a locally stored route exists.
     */
    fun shareRoute() {
        val route: Route? = activity.databaseController.loadRouteLocal()
        if (route != null) activity.share(buildShareUrl(route.serverID))
    }

    /**
     * Enables search only when the uploaded id matches the stored route's server id; a missing
     * local route or id never matches.
     */
    fun onRouteUploaded(serverId: Int) {
        val currentServerID = activity.databaseController.loadRouteLocal()?.serverID
        if (currentServerID != null && serverId == currentServerID) {
            activity.view.setSearchEnabled(true)
        }
    }

    fun showWaypoint(waypoint: Waypoint) {
        mapController.selectWaypoint(waypoint)
    }

    /**
     * The mode button moves the route on to the next transport mode and recalculates it.
     */
    fun changeRouteMode() {
        // Only the mode field of settings is replaced; the other settings are kept.
        stateController.transformRoute {
            copy(settings = settings.copy(mode = settings.mode.next()))
        }
    }

    /**
     * Switches the map between the plain and the satellite (hybrid) scheme.
     */
    fun toggleMapMode() {
        val map = mapController.map
        // Any scheme other than hybrid.day switches to hybrid.day, not only normal.day.
        map.setMapScheme(if (map.mapScheme == "hybrid.day") "normal.day" else "hybrid.day")
    }

    /**
     * Zooms the map to show every waypoint of the route; a single waypoint is centred at zoom 14.
     */
    fun showRoute() {
        val geo = stateController.route.waypoints.map { it.toGeo() }
        // An empty route leaves the camera where it is.
        if (geo.isNotEmpty()) {
            mapController.cameraInitialized = false
            mapController.zoomToFit(geo)
        }
    }

    /**
     * Appends the waypoints as one history step and returns to the map.
     */
    fun addWaypoints(waypoints: Array<Waypoint>) {
        // An empty array returns before transformRoute, so neither the route nor the tab changes.
        if (waypoints.isEmpty()) return
        stateController.transformRoute {
            copy(waypoints = this.waypoints + waypoints)
        }
        editorMode.setViewMode(NavTab.MAP)
    }

    /**
     * The bottom panel acts on the waypoint being moved: cancel leaves moving mode, edit commits the
     * new position (the map centre) and delete removes the waypoint.
     */
    fun cancelAction() {
        mapController.mode = EditorMapController.MapMode.IdleMode()
    }

    fun editWaypoint() {
        // Outside moving mode this does nothing.
        if (mapController.mode is EditorMapController.MapMode.MovingMode) {
            mapController.commitMove()
        }
    }

    fun deleteWaypoints() {
        // Does nothing unless a waypoint is being moved. Every waypoint equal to it is removed,
        // then the map goes back to idle mode.
        val moving = mapController.mode as? EditorMapController.MapMode.MovingMode ?: return
        stateController.transformRoute {
            copy(waypoints = waypoints.filter { it != moving.waypoint })
        }
        mapController.mode = EditorMapController.MapMode.IdleMode()
    }
}
