/*
 * Builds the callback sets for the editor's info bubble: one for a saved favorite and one for a
 * route waypoint, each packed into a BubbleActions. Every action is a local function that closes
 * over the activity or map controller and the item, so a bubble acts on the item it was built for.
 * Route edits go through transformRoute with a copied route state. Favorite edits are written to
 * the database, queued as an "UploadFavorite" job keyed by the saved id, and followed by a refresh
 * of the favorites view.
 */
package com.evtevan.navigation.editor.actions

import com.here.android.mpa.mapping.Map
import com.evtevan.navigation.R
import com.evtevan.navigation.editor.activity.EditorActivity
import com.evtevan.navigation.editor.model.Waypoint
import com.evtevan.navigation.editor.model.toGeo
import com.evtevan.navigation.objects.Favorite
import com.evtevan.navigation.objects.FavoriteLocal
import com.evtevan.navigation.objects.WaypointColor
import com.evtevan.navigation.ui.editorbubble.BubbleActions
import com.evtevan.navigation.ui.editorbubble.TextInputDialog
import com.evtevan.navigation.upload.Job
import com.evtevan.navigation.upload.JobQueue
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import java.util.concurrent.TimeUnit

/**
 * Fills only the edit, delete, add and close slots of the bubble.
 */
fun favoriteActions(activity: EditorActivity, favorite: Favorite): BubbleActions {

    // Asks for confirmation first. Yes hands the favorite to syncFavorite, and no only dismisses
    // the dialog.
    fun deleteFavorite() {
        activity.alert(Appcompat) {
            title = favorite.name
            message = activity.getString(R.string.delete_favorite)
            isCancelable = true
            positiveButton(android.R.string.yes) { activity.controller.syncFavorite(favorite) }
            negativeButton(android.R.string.no) { }
        }.show()
    }

    fun editFavorite() {
        val title = activity.getString(R.string.ian_editor_action_name_favorite)
        TextInputDialog.showTextInputDialog(activity, title, {
            // The edited copy keeps the original creation time and serverID, is marked CHANGED,
            // and stores lastUpdated in whole seconds (for example, 1700000000123 ms becomes
            // 1700000000).
            val favoriteLocal = FavoriteLocal().apply {
                dateCreated = favorite.dateCreated
                lastUpdated = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                latitude = favorite.latitude
                longitude = favorite.longitude
                name = it
                serverID = favorite.serverID
                status = Favorite.Status.CHANGED
            }
            // The id returned by saveFavorite becomes the job's string argument, so the upload is
            // tied to the saved row.
            val id = activity.databaseController.db.saveFavorite(favoriteLocal)
            activity.let { JobQueue(it).addJob(Job(null, "UploadFavorite", "$id")) }
            activity.view.refreshFavorites()
            // Reopens the favorite using the new local object, which carries the new name.
            activity.controller.openFavorite(favoriteLocal)
        }, favorite.name)
    }

    fun addToRoute() {
        val waypoint = Waypoint(
                favorite.name,
                favorite.latitude,
                favorite.longitude,
                WaypointColor.BLUE,
                null,
                0
        )
        // Appends the waypoint to the end of the route, then selects that same object.
        activity.controller.stateControllerRef.transformRoute { copy(waypoints = waypoints + listOf(waypoint)) }
        activity.controller.mapController.selectWaypoint(waypoint)
    }

    fun closeBubble() {
        activity.controller.mapController.clearTempFocus()
    }

    return BubbleActions(
            edit = ::editFavorite,
            delete = ::deleteFavorite,
            add = ::addToRoute,
            close = ::closeBubble)
}

fun waypointActions(mapController: EditorMapController, waypoint: Waypoint): BubbleActions {
    // This list and index are captured once. Every waypoint action below rebuilds the route from
    // this snapshot instead of reading the route again. If the waypoint is absent, indexOf gives
    // -1, so next points at index 0 and previous is null.
    val myWaypoints = mapController.routeController.stateControllerRef.route.waypoints
    val index = myWaypoints.indexOf(waypoint)

    // Returns an action selecting the waypoint indexDiff places away, or null when that is out of range
    fun moveSelectionFunction(indexDiff: Int): (() -> Unit)? {
        val maxIndex = myWaypoints.size - 1
        val finalIndex = index + indexDiff
        // With 3 waypoints and index 2, next gives finalIndex 3, which exceeds maxIndex 2, so it
        // is null, while previous gives 1.
        return if (finalIndex < 0 || maxIndex < finalIndex) {
            null
        } else {
            {
                mapController.selectWaypoint(myWaypoints[index + indexDiff])
            }
        }
    }

    val selectNext: (() -> Unit)? = moveSelectionFunction(1)
    val selectPrevious: (() -> Unit)? = moveSelectionFunction(-1)

    fun deleteWaypoint() {
        mapController.routeController.stateControllerRef.transformRoute {
            // copy() shows Waypoint is a data class, so equality is by value and every identical
            // entry is removed.
            copy(waypoints = myWaypoints.filter { it != waypoint })
        }
    }

    fun editWaypoint() {
        val activity = mapController.activity
        val title = activity.getString(R.string.ian_editor_action_name_waypoint)
        TextInputDialog.showTextInputDialog(activity, title, fun(newName: String) {
            // An unchanged name returns early, so the route is not rewritten and nothing is
            // reselected.
            if (newName == waypoint.name) return
            val newWaypoint = waypoint.copy(name = newName)

            mapController.routeController.stateControllerRef.transformRoute(recalculate = false) {
                copy(waypoints = myWaypoints.map { if (it == waypoint) newWaypoint else it })
            }
            // Selects the new copy, because the old object no longer appears in the route.
            mapController.routeController.mapController.selectWaypoint(newWaypoint)
        }, waypoint.name)
    }

    fun addFavoriteFromWaypoint() {
        val activity = mapController.activity
        val title = activity.getString(R.string.ian_editor_action_name_favorite)
        TextInputDialog.showTextInputDialog(activity, title, {
            // A new favorite gets no serverID, status NEW, and the same current second for both
            // creation and update times.
            val favoriteLocal = FavoriteLocal().apply {
                dateCreated = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                lastUpdated = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                latitude = waypoint.lat
                longitude = waypoint.long
                name = it
                status = Favorite.Status.NEW
            }
            // Uses addFavorite, unlike the edit path, which uses saveFavorite; the returned id
            // feeds the upload job.
            val id = activity.databaseController.db.addFavorite(favoriteLocal)
            activity.let { JobQueue(it).addJob(Job(null, "UploadFavorite", "$id")) }
            activity.view.refreshFavorites()
        }, waypoint.name)
    }

    fun zoomWaypoint() {
        mapController.map.let {
            it.setCenter(waypoint.toGeo(), Map.Animation.NONE)
            // Zooms a quarter of the remaining way to the maximum; at zoom 10 with a maximum of 20
            // the level becomes 12.5.
            it.zoomLevel += (it.maxZoomLevel - it.zoomLevel) / 4
        }
    }

    fun moveWaypoint() {
        mapController.clearInfoBubble()
        mapController.clearTempFocus()
        // The bubble and temporary focus are cleared before switching to MovingMode for this
        // waypoint.
        mapController.mode = EditorMapController.MapMode.MovingMode(waypoint)
    }

    // Cycles through the waypoint colors in a fixed order
    fun changeWaypointColor() {
        // The when must cover every WaypointColor, so adding a color needs a branch here. For
        // example, RED becomes ROSE and ROSE wraps back to BLUE.
        val newColor = when (waypoint.color) {
            WaypointColor.BLUE -> WaypointColor.YELLOW
            WaypointColor.YELLOW -> WaypointColor.GREEN
            WaypointColor.GREEN -> WaypointColor.RED
            WaypointColor.RED -> WaypointColor.ROSE
            WaypointColor.ROSE -> WaypointColor.BLUE
        }
        val newWaypoint = waypoint.copy(color = newColor)
        mapController.routeController.stateControllerRef.transformRoute(false, true, false) {
            copy(waypoints = myWaypoints.map { if (it == waypoint) newWaypoint else it })
        }
        mapController.routeController.mapController.selectWaypoint(newWaypoint, true)
    }

    fun editWaypointNote() {
        val activity = mapController.activity
        val title = activity.getString(R.string.ian_editor_action_note_route)
        TextInputDialog.showTextInputDialog(activity, title, fun(newNote: String) {
            if (newNote == waypoint.note) return
            // A note that is blank after trimming is stored as null; otherwise the untrimmed text
            // is kept, so "  " becomes null but " hi " stays " hi ".
            val modifiedWaypoint = waypoint.copy(note = newNote.trim().let { if (it != "") newNote else null })
            mapController.routeController.stateControllerRef.transformRoute(recalculate = false) {
                copy(waypoints = myWaypoints.map { if (it == waypoint) modifiedWaypoint else it })
            }
            mapController.routeController.mapController.selectWaypoint(modifiedWaypoint)
        }, waypoint.note ?: "")
    }

    fun closeBubble() {
        mapController.activity.controller.mapController.clearTempFocus()
    }

    // previous and next may be null when the waypoint has no neighbour on that side.
    return BubbleActions(
            previous = selectPrevious,
            next = selectNext,
            edit = ::editWaypoint,
            favorite = ::addFavoriteFromWaypoint,
            zoom = ::zoomWaypoint,
            delete = ::deleteWaypoint,
            move = ::moveWaypoint,
            close = ::closeBubble,
            color = ::changeWaypointColor,
            note = ::editWaypointNote
    )
}
