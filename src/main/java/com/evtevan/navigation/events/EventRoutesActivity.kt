/*
 * Shows the routes of one event, picked by the server id passed in the eventid extra. From here
 * the user can navigate along a route, open one in the editor, or navigate to the event's
 * location. onCreate installs the route list fragment and hooks up its listener, then loads the
 * event from the database and fills the toolbar, so the event field is only set after that point.
 * The options menu shows the navigate entry only when the event has both coordinates, which lets
 * onOptionsItemSelected read them without checks.
 */
package com.evtevan.navigation.events

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evtevan.navigation.R
import com.evtevan.navigation.editor.activity.EditorActivity
import com.evtevan.navigation.eventdiff.ArchiveListFragment
import com.evtevan.navigation.eventdiff.RouteListFragment
import com.evtevan.navigation.ian.NavigationActivity_
import com.evtevan.navigation.ian.controllers.navigation.DestinationNavigationMethod
import com.evtevan.navigation.ian.controllers.navigation.RouteWaypointsNavigationMethod
import com.evtevan.navigation.ian.gpx.RoutePoint
import com.evtevan.navigation.objects.Event
import com.evtevan.navigation.objects.Route
import com.evtevan.navigation.util.SharedRouteDatabase
import org.jetbrains.anko.startActivity

class EventRoutesActivity : AppCompatActivity() {
    // the current event
    lateinit var event: Event
    // database instance, created on first use
    val db: SharedRouteDatabase by lazy { SharedRouteDatabase.getInstance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)

        // check and open the event
        val eventid = intent?.getIntExtra("eventid", -99) ?: -99
        // -99 is the fallback when the extra is absent, so an activity started without an event id
        // closes at once.
        if (eventid == -99) {
            finish()
            return
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.frame, ArchiveListFragment.newBuilder().setEventId(eventid).build(), "routesListFragment")
            .commit()

        // Runs the commit now, so findFragmentByTag below finds the fragment instead of returning
        // null.
        supportFragmentManager.executePendingTransactions()

        (supportFragmentManager.findFragmentByTag("routesListFragment") as RouteListFragment).listener = object: RouteListFragment.RouteListener {
            override fun onRouteOpened(route: Route) {
                // Opening a route starts navigation along that route's stored waypoints, using its
                // name, id and mode.
                val method = RouteWaypointsNavigationMethod(
                    route.name, route.id, route.modeEnum)
                NavigationActivity_.createBuilder(this@EventRoutesActivity).withMethod(method).start()
            }
            override fun onRouteCopied(routeid: Int) {
                // A copied route is opened in the editor by its id, passed under the routeid
                // extra.
                startActivity<EditorActivity>("routeid" to routeid)
            }
        }

        // The lookup uses the server id taken from the extra, not a local row id.
        event = db.getEventByServerId(eventid)

        // initialize the toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = event.name
        toolbar.subtitle = getString(R.string.routes)
        setSupportActionBar(toolbar)

        // enable the toolbar back button
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The warning banner is shown only for events that add tracks automatically, and tapping
        // it opens a dialog that explains this.
        if (event.isAutoAddTracks) {
            val warning = findViewById<FrameLayout>(R.id.autoAddWrapper)
            warning.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.eventWarningLayout).setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle(R.string.event_autoadd_title)
                    .setMessage(R.string.event_autoadd_text)
                    .setPositiveButton(R.string.ok, null)
                    .show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.event, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when(item.itemId) {
        // Each of the three home or up ids is handled as a back press.
        android.R.id.home, R.id.home, R.id.homeAsUp -> {
            super.onBackPressed()
            true
        }
        R.id.eventNavigate -> {
            // The coordinates are forced non-null here because onPrepareOptionsMenu hides this
            // item when either one is missing. The event location becomes the destination, and
            // driving mode is fixed.
            val method = DestinationNavigationMethod(
                event.name, RoutePoint(event.locationLatitude!!, event.locationLongitude!!, RoutePoint.Type.DESTINATION, event.name, event.locationName, false), Route.Mode.DRIVE)
            NavigationActivity_.createBuilder(this).withMethod(method).start()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        super.onPrepareOptionsMenu(menu)

        menu?.findItem(R.id.eventNavigate)?.let {
            it.isVisible = event.locationLatitude != null && event.locationLongitude != null
        }

        return true
    }
}
