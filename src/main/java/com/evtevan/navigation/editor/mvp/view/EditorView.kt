/*
 * Drives the route editor screen's widgets on behalf of an EditorActivity and forwards user
 * actions to the activity's controller. bind must run first: it stores the activity, sets the
 * lateinit helpers, attaches every click, text and focus listener, starts the map engine and
 * installs the favorites fragment. After that, setViewMode switches among the map, search,
 * waypoint, favorites and settings tabs through updateViewLayout. The controller calls back in
 * through the other public methods to redraw route stats, undo/redo buttons, the map-mode overlay
 * and the progress bar.
 */
package com.evtevan.navigation.editor.mvp.view

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.here.android.mpa.common.OnEngineInitListener
import com.here.android.mpa.mapping.AndroidXMapFragment
import com.evtevan.navigation.R
import com.evtevan.navigation.ViewIds
import com.evtevan.navigation.editor.activity.EditorActivity
import com.evtevan.navigation.editor.fragment.SearchFragment
import com.evtevan.navigation.editor.fragment.RouteSettingsFragment
import com.evtevan.navigation.editor.fragment.WaypointListFragment
import com.evtevan.navigation.editor.model.RouteCache
import com.evtevan.navigation.editor.model.RouteState
import com.evtevan.navigation.editor.model.Waypoint
import com.evtevan.navigation.editor.model.toDrawable
import com.evtevan.navigation.eventdiff.FavoritesArchiveFragment
import com.evtevan.navigation.eventdiff.FavoritesListFragment
import com.evtevan.navigation.search.BaseSearchFragment
import com.evtevan.navigation.editor.actions.EditorActions
import com.evtevan.navigation.editor.actions.EditorMapController
import com.evtevan.navigation.search.ExploreCategory
import com.evtevan.navigation.search.SearchResult
import com.evtevan.navigation.util.DistanceConverter
import com.evtevan.navigation.util.PreferenceDistanceConverter
import com.evtevan.navigation.util.MapStorageUtils
import com.evtevan.navigation.util.MapStorageUtils_
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug

class EditorView : AnkoLogger {

    /**
     * Set only in bind; reading it, or calling any method that uses it, before bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: EditorActivity
        private set

    /**
     * Read from the activity on every access rather than cached, so it always reflects the
     * activity's current controller.
     */
    val routeEditor: EditorActions
        get() = activity.controller

    lateinit var distanceUtils: DistanceConverter
        private set
    private lateinit var mapStorageUtils: MapStorageUtils

    lateinit var mapFrag: AndroidXMapFragment
        private set
    private lateinit var favoritesFrag: FavoritesListFragment
    /**
     * Starts as MAP and changes only through setViewMode, which onBackPressed reads to decide
     * where back goes.
     */
    var viewMode: NavTab = NavTab.MAP
        private set

    /**
     * Counts loads still in progress; the progress bar stays visible while this is not zero.
     */
    var loadCount: Int = 0
        private set

    fun bind(activity: EditorActivity) {
        debug("View bound.")

        this.activity = activity
        distanceUtils = PreferenceDistanceConverter.create(activity)
        mapStorageUtils = MapStorageUtils_.getInstance_(activity)

        activity.findViewById<Toolbar>(ViewIds.toolbar).apply {
            setNavigationOnClickListener {
                activity.onBackPressed()
            }
        }
        activity.setSupportActionBar(activity.findViewById(ViewIds.toolbar))
        activity.supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        activity.findViewById<ImageButton>(ViewIds.modeButton).setOnClickListener {
            activity.controller.changeRouteMode()
        }

        activity.findViewById<ImageButton>(ViewIds.settingsButton).setOnClickListener {
            setViewMode(NavTab.SETTINGS)
        }

        activity.findViewById<ImageButton>(ViewIds.favoritesButton).setOnClickListener {
            setViewMode(NavTab.FAVORITES_LIST)
        }

        activity.findViewById<ImageView>(ViewIds.mapModeButton).setOnClickListener {
            routeEditor.toggleMapMode()
        }

        activity.findViewById<LinearLayout>(ViewIds.waypointsButton).setOnClickListener {
            setViewMode(NavTab.WAYPOINTS_LIST)
        }

        activity.findViewById<ImageButton>(ViewIds.showRouteButton).setOnClickListener {
            routeEditor.showRoute()
        }

        // Search view
        setSearchEnabled(false)
        // The search fragment may be absent, in which case no listener or pending action is
        // attached; picking a result opens it through the editor.
        getSearchFragment()?.apply {
            setListener(object : BaseSearchFragment.SearchListener {
                override fun onResultSelected(result: SearchResult, category: ExploreCategory?) = routeEditor.openSearchResult(result)
                    override fun canSaveHistory() = true
            })

            // Gives the fragment a Runnable that returns the screen to the map tab.
            pendingAction = Runnable { setViewMode(NavTab.MAP) }
        }

        activity.findViewById<AppCompatEditText>(ViewIds.searchField).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    getSearchFragment()?.apply {
                        // Only pushes text the fragment does not already hold, so an identical
                        // value is not set again.
                        if (getCurrentFieldText() != s) {
                            setCurrentFieldText(s)
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
            })
        }

        // Focusing the field is what opens the search tab; updateViewLayout clears this focus on
        // other tabs so the next tap fires this listener again.
        activity.findViewById<AppCompatEditText>(ViewIds.searchField).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus)
                setViewMode(NavTab.SEARCH)
        }


        activity.findViewById<FrameLayout>(ViewIds.dimOverlay).setOnClickListener {
            activity.onBackPressed()
        }

        // Map
        mapStorageUtils.initStorage()

        mapFrag = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as AndroidXMapFragment
        // The engine reports its result, with any error, to the activity through
        // onEngineInitialized.
        mapFrag.init(OnEngineInitListener { error ->
            activity.onEngineInitialized(error)
        })
        activity.supportFragmentManager.beginTransaction().apply {
            replace(R.id.favoritesFragment, FavoritesArchiveFragment(), "favoritesFragment")
        }.commit()
        // commit only schedules the transaction; running it now lets the tag lookup below find the
        // fragment instead of returning null and failing the cast.
        activity.supportFragmentManager.executePendingTransactions()

        // Favorites
        favoritesFrag = activity.supportFragmentManager.findFragmentByTag("favoritesFragment") as FavoritesListFragment
        favoritesFrag.apply {
            // A single selected favorite is wrapped in a one-item list and converted to a
            // one-element Waypoint array for addWaypoints.
            setSelectionListener { val items = listOf(it)
                routeEditor.addWaypoints(items.map {
                    Waypoint.fromStoredLocation(it)
                }.toTypedArray())
            }
            // The long-press "Open" shows the favourite's bubble on the map.
            setOpenListener { routeEditor.openFavorite(it) }
        }

        // Bottom Panel
        activity.findViewById<Button>(ViewIds.cancelButton).setOnClickListener {
            routeEditor.cancelAction()
        }
        activity.findViewById<Button>(ViewIds.editWaypointButton).setOnClickListener {
            routeEditor.editWaypoint()
        }
        activity.findViewById<Button>(ViewIds.deleteButton).setOnClickListener {
            routeEditor.deleteWaypoints()
        }
        // Hides the bottom panel directly; onModeChanged shows it again when a waypoint enters
        // moving mode.
        activity.findViewById<LinearLayout>(ViewIds.hideBottom).setOnClickListener{
            activity.findViewById<View>(R.id.bottomPanel).visibility = View.GONE
        }

        // The screen starts on the map tab with both undo and redo hidden.
        setViewMode(NavTab.MAP)
        setViewOptions(HistoryVisibility(false, false))
    }

    fun refreshFavorites() {
        favoritesFrag.setUpViews()
    }


    private fun runWithActivity(runner: EditorActivity.() -> Unit) {
        runner(activity)
    }

    /**
     * Resets the layout before showing one tab: the three list containers become GONE, the search
     * container becomes INVISIBLE so it keeps its space, the search bar background fades, and
     * search results, the info bubble and temporary map focus are cleared. Only then is the
     * container for the tab shown. For FAVORITES_LIST, all three lists are hidden and only
     * favoritesContainer becomes visible again.
     */
    private fun updateViewLayout(tab: NavTab) {
        fun hideView(view: View, keepSpace: Boolean = false) {
            view.visibility = if (keepSpace) View.INVISIBLE else View.GONE
        }

        fun showView(view: View) {
            view.visibility = View.VISIBLE
        }

        // Fades the background of the search bar between the two colors
        fun animateBackground(view: View, fromColor: Int, toColor: Int) {
            // Every call starts a new animator on the search field's grandparent view.
            ValueAnimator.ofObject(ArgbEvaluator(), fromColor, toColor).apply {
                addUpdateListener { view.setBackgroundColor(it.animatedValue as Int) }
                start()
            }
        }

        runWithActivity {
            listOf<FrameLayout>(
                    findViewById(ViewIds.waypointListContainer),
                    findViewById(ViewIds.favoritesContainer),
                    findViewById(ViewIds.settingsContainer)
            ).forEach {
                hideView(it)
            }

            hideView(findViewById<LinearLayout>(ViewIds.searchContainer), true)

            // Fully transparent white, the end the search bar fades from or to.
            val transparent = Color.argb(0, 255, 255, 255)
            val colorWhite = ContextCompat.getColor(activity, android.R.color.white)

            if (tab == NavTab.SEARCH) {
                findViewById<AppCompatEditText>(ViewIds.searchField).apply {
                    animateBackground(parent.parent as View, transparent, colorWhite)
                }.hint = getString(R.string.search_hint)
            } else {
                findViewById<AppCompatEditText>(ViewIds.searchField).clearFocus()
                findViewById<AppCompatEditText>(ViewIds.searchField).apply {
                    animateBackground(parent.parent as View, colorWhite, transparent)
                }.hint = getString(R.string.search_hint_editor)
            }
            getSearchFragment()?.clear()
            activity.controller.mapController.clearInfoBubble()
            activity.controller.mapController.clearTempFocus()



            when (tab) {
                NavTab.MAP -> {}
                NavTab.WAYPOINTS_LIST -> showView(findViewById<FrameLayout>(ViewIds.waypointListContainer))
                NavTab.SEARCH -> showView(findViewById<LinearLayout>(ViewIds.searchContainer))
                NavTab.FAVORITES_LIST -> showView(findViewById<FrameLayout>(ViewIds.favoritesContainer))
                NavTab.SETTINGS -> showView(findViewById<FrameLayout>(ViewIds.settingsContainer))
            }
        }
    }

    /**
     * On the map tab, back goes to the activity's default handling. On search, the fragment
     * handles back first; if it does not return true, or there is no fragment, the screen returns
     * to the map and the keyboard is hidden. Any other tab just returns to the map.
     */
    fun onBackPressed(superBack: () -> Unit) {
        debug("Back pressed: view = $viewMode")
        when (viewMode) {
            NavTab.MAP -> superBack()
            NavTab.SEARCH -> {
                if (getSearchFragment()?.run {
                            handleBack()
                        } != true) {
                    setViewMode(NavTab.MAP)
                    activity.imm.hideSoftInputFromWindow(activity.findViewById<AppCompatEditText>(ViewIds.searchField).windowToken, 0)
                }
            }
            else -> setViewMode(NavTab.MAP)
        }
    }

    /**
     * Each increment should be matched by a decrement so the count returns to zero and the bar
     * hides.
     */
    fun incrementLoadCount() {
        loadCount++
        updateProgress()
    }

    fun decrementLoadCount() {
        loadCount--
        updateProgress()
    }

    private fun updateProgress() {
        runWithActivity {
            findViewById<ProgressBar>(ViewIds.progress).visibility = if (loadCount == 0) View.GONE else View.VISIBLE
        }
    }

    /**
     * The mode is stored before the layout is redrawn, so onBackPressed sees the new tab.
     */
    fun setViewMode(value: NavTab) {
        viewMode = value
        debug("View changed to $value")
        updateViewLayout(value)
    }

    fun setSearchEnabled(enabled: Boolean) {
        runWithActivity {
            findViewById<AppCompatEditText>(ViewIds.searchField).isEnabled = enabled
        }
    }

    /**
     * Idle mode hides the mode overlay and bottom panel. Moving mode shows both and names the
     * waypoint being moved in the overlay text.
     */
    fun onModeChanged(mode: EditorMapController.MapMode) {
        when (mode) {
            is EditorMapController.MapMode.IdleMode -> {
                activity.findViewById<LinearLayout>(ViewIds.modeOverlay).visibility = View.GONE
                activity.findViewById<View>(R.id.bottomPanel).visibility = View.GONE
            }
            is EditorMapController.MapMode.MovingMode -> {
                activity.findViewById<LinearLayout>(ViewIds.modeOverlay).visibility = View.VISIBLE
                activity.findViewById<View>(R.id.bottomPanel).visibility = View.VISIBLE
                activity.findViewById<TextView>(ViewIds.modeText).text =
                        activity.getString(R.string.ian_editor_action_moving_waypoint, mode.waypoint.name)
            }
        }
    }

    /**
     * Writes the route length and travel time into the two stat views. The distance is rounded to
     * a whole number by %.0f, so 12.6 long units show as "13" plus the unit label.
     */
    fun updateRouteStats(cache: RouteCache) {
        runWithActivity {
            // Distance
            val formatterValue = "%.0f %s"
            val distance = distanceUtils.toLongDistance(cache.distance)
            val distanceString: String = String.format(
                formatterValue,
                distance,
                getString(distanceUtils.distanceUnit.labelRes)
            )

            findViewById<TextView>(ViewIds.distanceStat).apply {
                text = distanceString
            }

            // Time
            val rawTime = cache.time.toInt()
            val rawSecond = rawTime % 60
            val rawMinutes = rawTime / 60 % 60
            val rawHours = rawTime / 3600

            val hours = if (rawHours >= 1) {
                rawHours.toString() + getString(R.string.hours_short) + " "
            } else ""
            val timeString = hours + rawMinutes.toString() + getString(R.string.minutes_short)

            findViewById<TextView>(ViewIds.timeStat).apply {
                text = timeString
            }

        }
    }

    /**
     * Used both at startup and by the controller whenever the undo/redo history changes.
     */
    fun setViewOptions(v: HistoryVisibility) {
        runWithActivity {
            updateUndoRedo(v)
        }
    }

    /**
     * Shows the undo and redo buttons only while there is a step to take back or forward.
     */
    private fun EditorActivity.updateUndoRedo(v: HistoryVisibility) {
        findViewById<Button>(ViewIds.undo).apply {
            visibility = if (v.undo) View.VISIBLE else View.GONE
            // The listener is attached again on every call and calls the state manager held by the
            // editor's state controller.
            setOnClickListener { routeEditor.stateControllerRef.manager.undo() }
        }
        findViewById<Button>(R.id.redo).apply {
            visibility = if (v.redo) View.VISIBLE else View.GONE
            setOnClickListener { routeEditor.stateControllerRef.manager.redo() }
        }
    }

    /**
     * Sets the toolbar title and mode icon, then gives the waypoint list fragment the route's
     * waypoints and two callbacks. A reorder writes the new list back into the route state through
     * transformRoute. A click switches to the map tab before showing that waypoint. Missing
     * fragments are skipped by the null-safe calls.
     */
    fun showRoute(route: RouteState) {
        runWithActivity {
            findViewById<Toolbar>(ViewIds.toolbar).title = route.name
            findViewById<ImageButton>(ViewIds.modeButton).apply {
                setImageDrawable(route.settings.mode.toDrawable(activity))
            }
        }
        getWaypointListFragment()?.showWaypoints(route.waypoints)
        getWaypointListFragment()?.onListChanged = { list ->
            routeEditor.stateControllerRef.transformRoute {
                copy(waypoints = list)
            }
        }
        getWaypointListFragment()?.onWaypointClick = {
            setViewMode(NavTab.MAP)
            routeEditor.showWaypoint(it)
        }

        getSettingsFragment()?.bindRoute(route)
    }

    /**
     * The safe casts return null when the fragment is absent or of another type, which the callers
     * treat as nothing to update.
     */
    fun getSearchFragment() = activity.supportFragmentManager.findFragmentById(R.id.searchFragment) as? SearchFragment
    fun getSettingsFragment() = activity.supportFragmentManager.findFragmentById(R.id.settingsFragment) as? RouteSettingsFragment
    fun getWaypointListFragment() = activity.supportFragmentManager.findFragmentById(R.id.waypointListFragment) as? WaypointListFragment

}
