/*
 * Shows the route list screen: it hosts a list fragment and opens EditorActivity either for a
 * route chosen in the list or for one just created from the menu. Both paths pass the route id
 * under the "routeid" extra with request code 0. When the editor returns, onActivityResult reloads
 * the fragment's local routes so the list shows any edits. The fragment field is only assigned in
 * onCreate, so every callback that uses it relies on onCreate having run first.
 */
package com.evtevan.navigation.editor.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evtevan.navigation.R
import com.evtevan.navigation.ViewIds
import com.evtevan.navigation.eventdiff.ArchiveListFragment
import com.evtevan.navigation.eventdiff.RouteListFragment
import com.evtevan.navigation.objects.Route
import com.evtevan.navigation.objects.RouteAvoidSettings
import com.evtevan.navigation.objects.RouteLocal
import com.evtevan.navigation.objects.RouteSettings
import com.evtevan.navigation.preferences.SettingsPreferences
import com.evtevan.navigation.upload.JobService
import com.evtevan.navigation.util.SharedRouteDatabase
import com.evtevan.navigation.util.ShortcutUtils_
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.startService
import java.util.concurrent.TimeUnit

class RouteListActivity : AppCompatActivity() {

    /**
     * Lazy, so the preferences are built only when first used in createNewRoute, once the activity
     * can act as a context.
     */
    val settings: SettingsPreferences by lazy { SettingsPreferences(this) }
    val shortcutUtils: ShortcutUtils_ by lazy { ShortcutUtils_.getInstance_(this) }

    lateinit var fragment: RouteListFragment

    /**
     * Builds a drive-mode route with every avoid option off, stores it in the shared database, and
     * opens the editor on the returned id.
     */
    private fun createNewRoute() {

        val db = SharedRouteDatabase.getInstance(this)

        val route = RouteLocal().apply {
            name = resources.getString(R.string.new_route)
            modeEnum = Route.Mode.DRIVE
            prefs = RouteSettings().apply {
                this.avoid = RouteAvoidSettings().apply {
                    avoidHighways = false
                    avoidTollroads = false
                    avoidFerries = false
                    avoidDirtRoads = false
                    avoidTunnels = false
                }
            }
            isDownloaded = true
            // Both timestamps are whole seconds, since toSeconds truncates, so 5,999 ms becomes 5
            // s; the two clock reads are separate and may differ by a second.
            lastUpdated = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            createdOn = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            privacy = settings.sharingFinishedTracks.get()
            hasLocalChanges = true
        }

        // addRoute returns a numeric id that is narrowed with toInt for the extra.
        val routeId = db.addRoute(route)
        shortcutUtils.reportShortcutUsed("shortcutNewRoute")

        startActivityForResult<EditorActivity>(0,
                "routeid" to routeId.toInt()
        )

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        println("requestCode = [${requestCode}], resultCode = [${resultCode}], data = [${data}]")
        // The reload runs whatever the resultCode is, so a cancelled editor still refreshes the
        // list.
        fragment.loadLocalRoutes()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.editor_routelist)
        supportFragmentManager.beginTransaction()
                .replace(R.id.frame, ArchiveListFragment(), "routesListFragment")
                .commit()

        // commit is asynchronous, so pending transactions are run here so that findFragmentByTag
        // on the next line can find the fragment and does not return null.
        supportFragmentManager.executePendingTransactions()
        fragment = supportFragmentManager.findFragmentByTag("routesListFragment") as RouteListFragment
        fragment.listener = object : RouteListFragment.RouteListener {
            override fun onRouteOpened(route: Route) {
                this@RouteListActivity.startActivityForResult<EditorActivity>(0,
                        "routeid" to route.id
                )
            }

            // A copy adds a local route, so the list is reloaded to show it.
            override fun onRouteCopied(routeId: Int) {
                fragment.loadLocalRoutes()
            }
        }

        findViewById<Toolbar>(ViewIds.toolbar).setTitle(R.string.routes)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.editor_routelist, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // Any of these three ids counts as up navigation, and each behaves like the back
            // button.
            android.R.id.home, R.id.home, R.id.homeAsUp -> {
                super.onBackPressed()
                return true
            }

            R.id.editor_routelist_add -> {
                createNewRoute();
                return true
            }

        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Start the upload service each time the list comes to the foreground
        startService<JobService>()

    }

}
