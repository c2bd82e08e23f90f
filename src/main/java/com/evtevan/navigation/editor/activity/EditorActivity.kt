/*
 * Hosts the route editor for one route id, taken from the launching intent or else from saved
 * state. It finishes at once if there is no id or no stored route state. onCreate loads the state
 * through EditorRouteMapper, builds EditorActions around it and binds EditorView; the lateinit
 * fields are only set once those steps succeed. onEngineInitialized then starts positioning,
 * attaches the map and creates the router, and the first position update zooms to fit the route's
 * waypoints. While resumed, upload-finished broadcasts are forwarded to the controller, and each
 * onStop queues an upload job for the route.
 */
package com.evtevan.navigation.editor.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.here.android.mpa.common.GeoPosition
import com.here.android.mpa.common.OnEngineInitListener
import com.here.android.mpa.common.PositioningManager
import com.evtevan.navigation.R
import com.evtevan.navigation.api.RouteApi
import com.evtevan.navigation.api.RouteApiClient
import com.evtevan.navigation.editor.actions.EditorActions
import com.evtevan.navigation.editor.actions.EditorMapController
import com.evtevan.navigation.editor.actions.EditorRouteMapper
import com.evtevan.navigation.editor.model.toGeo
import com.evtevan.navigation.editor.mvp.view.EditorView
import com.evtevan.navigation.preferences.SettingsPreferences
import com.evtevan.navigation.upload.Job
import com.evtevan.navigation.upload.JobQueue

import java.lang.ref.WeakReference

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

/**
 * The view defaults to a new EditorView for each activity instance.
 */
class EditorActivity(
    val view: EditorView = EditorView()
) : AppCompatActivity(), AnkoLogger {

    val settingsPref by lazy { SettingsPreferences(this) }
    val api: RouteApi by lazy { RouteApiClient(this) }
    lateinit var imm: InputMethodManager
    lateinit var controller: EditorActions
    lateinit var databaseController: EditorRouteMapper
    /**
     * Stays null until the map engine reports no error. The private setter keeps it from being
     * replaced outside this class, and every use of it is null-safe.
     */
    var positioningManager: PositioningManager? = null
        private set

    private val routeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only broadcasts whose "type" extra is "route" are forwarded. A missing "id" extra
            // becomes -1.
            if (intent?.extras?.getString("type") == "route") {
                controller.onRouteUploaded(intent?.extras?.getInt("id") ?: -1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // -99 marks "no id" for both the intent and the saved state.
        var routeid = intent?.getIntExtra("routeid", -99) ?: -99


        //getting routeid from saved state
        val savedRouteId = savedInstanceState?.getInt("routeid", -99) ?: -99
        // The intent id wins over the saved one. For example, with no intent extra and a saved 12
        // the editor opens route 12, and with neither it finishes.
        if (routeid == -99) {
            if (savedRouteId == -99) {
                finish()
                return
            }
            routeid = savedRouteId
        }
        databaseController =
            EditorRouteMapper(this, routeid)
        val state = databaseController.getRouteState()
        // Returning right after finish keeps the remaining setup from running without a route
        // state, so controller is never set on this path.
        if (state == null) {
            finish()
            return
        }


        controller =
            EditorActions(this, state)

        // The content view is set before view.bind and before any route is shown.
        setContentView(R.layout.editor_main_activity)

        view.bind(this)

        val localRoute = databaseController.loadRouteLocal()
        // A local route that already has a server ID is reported to the controller as uploaded,
        // the same call the upload broadcast makes.
        localRoute?.serverID?.let {
            controller.onRouteUploaded(it)
        }

        // This count is decremented only in the success branch of onEngineInitialized. If the
        // engine fails, it stays raised.
        view.incrementLoadCount()
        view.showRoute(state)
        // The default result is cancelled unless other code sets a different one later.
        setResult(Activity.RESULT_CANCELED)
    }

    fun onEngineInitialized(error: OnEngineInitListener.Error) {
        if (error == OnEngineInitListener.Error.NONE) {
            debug("Map created.")

            positioningManager = PositioningManager.getInstance()

            // The listener is passed through a WeakReference. The positionListener field keeps the
            // strong reference alive for as long as the activity exists.
            positioningManager?.addListener(WeakReference(positionListener))
            positioningManager?.start(PositioningManager.LocationMethod.GPS_NETWORK)

            // The map is attached before the router is created, once the engine is ready.
            controller.mapController.attachMap(view.mapFrag)
            controller.stateControllerRef.createRouter()

            view.decrementLoadCount()
        } else {
            error { "Map wasn't created: $error" }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.editor, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // All three up ids go through onBackPressed, so they get the same idle-mode and
        // info-bubble handling as the back key.
        android.R.id.home, R.id.homeAsUp, R.id.up -> {
            onBackPressed()
            true
        }

        R.id.editor_navigate -> { controller.startNavigation(); true }
        R.id.editor_share -> { controller.shareRoute(); true }
        R.id.editor_add_at_center -> { controller.addWaypointAtCenter(); true }
        R.id.editor_mode -> { controller.showModeDialog(); true }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // If the map is not in idle mode, revert to idle and do nothing else
        if (controller.mapController.mode !is EditorMapController.MapMode.IdleMode) {
            controller.mapController.mode = EditorMapController.MapMode.IdleMode()
            // If there is an info bubble visible, hide it and do nothing else
        } else if (controller.mapController.hasInfoBubble()) {
            controller.mapController.clearInfoBubble()
        } else {
            // Otherwise, do the normal back press
            view.onBackPressed { super.onBackPressed() }
        }
    }

    override fun onResume() {
        super.onResume()
        // This is a no-op until the engine has set positioningManager.
        positioningManager?.start(PositioningManager.LocationMethod.GPS_NETWORK)
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                routeReceiver,
                IntentFilter("uploadQueueFinished")
            )
    }

    override fun onPause() {
        super.onPause()
        positioningManager?.stop()
        // This unregister pairs with the register in onResume, so upload broadcasts only reach the
        // controller while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(routeReceiver)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Request code 3 is handed to the search fragment if one is attached. Every other code
        // takes the default path.
        if (requestCode == 3) {
            val searchFragment = supportFragmentManager.findFragmentById(R.id.searchFragment)
            searchFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private val positionListener = object : PositioningManager.OnPositionChangedListener {
        override fun onPositionFixChanged(
            locationMethod: PositioningManager.LocationMethod,
            locationStatus: PositioningManager.LocationStatus
        ) {
        }

        override fun onPositionUpdated(
            locationMethod: PositioningManager.LocationMethod,
            geoPosition: GeoPosition?,
            mapMatched: Boolean
        ) {
            // The reported position itself is ignored. The first update only zooms to the route's
            // waypoints, and the listener then removes itself, so this happens once per engine
            // start.
            controller.mapController.zoomToFit(controller.stateControllerRef.route.waypoints.map { it.toGeo() })
            positioningManager?.removeListener(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The saved id is what onCreate falls back to when the activity is recreated without the
        // intent extra.
        outState.putInt("routeid", databaseController.routeId)
    }

    override fun onStop() {
        super.onStop()
        // Every stop queues an "UploadRoute" job with the route id as a string. The job is queued
        // whether or not anything changed.
        val jobQueue = JobQueue(this)
        jobQueue.addJob(
            Job(
                null,
                "UploadRoute",
                databaseController.routeId.toString()
            )
        )

    }

}
