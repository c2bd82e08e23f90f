/*
 * Shows one route in a bottom-sheet dialog with its name, HTML description, distance and duration,
 * and can offer open, download, copy and delete actions. newInstance packs the route id and the
 * action flag into the fragment arguments, onCreate reads them back, and onViewCreated loads the
 * route from the shared database and fills the layout, closing the sheet if the route cannot be
 * found. Each action looks up the routes list fragment, passes it the route and then dismisses the
 * sheet. onStart waits for layout, raises the peek height to the sheet's measured height and
 * registers a callback that dismisses the dialog once the sheet is hidden.
 */
package com.evtevan.navigation.routesheet

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evtevan.navigation.R
import com.evtevan.navigation.RoutesActivity
import com.evtevan.navigation.ViewIds
import com.evtevan.navigation.eventdiff.RouteListFragment
import com.evtevan.navigation.util.SharedRouteDatabase
import com.evtevan.navigation.util.PreferenceDistanceConverter
import java.util.Locale

class RouteListSheet : BottomSheetDialogFragment() {
    /**
     * Stays null when the fragment has no arguments bundle, and onViewCreated then closes the
     * sheet at once.
     */
    private var routeId: Int? = null
    private var showActions = true

    /**
     * Built lazily so that context is read on first use in onViewCreated, after the fragment is
     * attached, rather than at construction.
     */
    val db: SharedRouteDatabase by lazy {
        SharedRouteDatabase.getInstance(context)
    }

    val distanceUtils: PreferenceDistanceConverter by lazy {
        PreferenceDistanceConverter.create(context)
    }

    companion object {
        fun newInstance(routeId: Int, showActions: Boolean): RouteListSheet {
            val sheet = RouteListSheet()
            val bundle = Bundle()
            // These keys must match the ones read in onCreate, or the sheet falls back to the
            // field defaults.
            bundle.putInt("routeID", routeId)
            bundle.putBoolean("showActions", showActions)
            sheet.arguments = bundle
            return sheet
        }
    }

    private fun dismissSheet() {
        dismiss()
    }

    /**
     * Looks the fragment up by tag first and falls back to RoutesActivity.routeFragment only when
     * the activity is a RoutesActivity that is not finishing. The result can still be null or of
     * another type, so each caller checks it again.
     */
    private fun findRoutesFragment(): Fragment? {
        val activity = activity
        var fragment: Fragment? = activity?.supportFragmentManager?.findFragmentByTag("routesListFragment")
        if (fragment == null || fragment !is RouteListFragment) {
            // Not found by tag, fall back to the fragment held by the routes activity
            if (activity != null && !activity.isFinishing && activity is RoutesActivity) {
                fragment = activity.routeFragment
            }
        }
        return fragment
    }

    override fun onCancel(dialog: DialogInterface) {
        dismissSheet()
        super.onCancel(dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            routeId = it.getInt("routeID")
        }
        arguments?.let {
            showActions = it.getBoolean("showActions")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_routelist, container, false)
    }

    override fun onStart() {
        super.onStart()

        if (view == null)
            return

        // Posted so it runs after layout, when measuredHeight is known. For example, a peek height
        // of 300 px and a measured height of 520 px give a new peek height of 520, while a
        // measured height of 200 px leaves it at 300.
        view!!.post {
            val parent = view?.parent as? View
            if (parent != null) {
                val layoutParams = parent.layoutParams as CoordinatorLayout.LayoutParams
                val behavior = layoutParams.behavior as BottomSheetBehavior<*>?
                if (view != null && behavior != null) {
                    // Raise the peek height so the whole sheet is shown at once
                    val peekHeight = behavior.peekHeight
                    if (peekHeight < (view as View).measuredHeight)
                        behavior.peekHeight = (view as View).measuredHeight
                    behavior.addBottomSheetCallback(sheetCallback)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Checked before any database access because routeId!! below would throw on null.
        if (routeId == null) {
            dismissSheet()
            return
        }

        val view_ = requireView()

        val route = db.getRouteById(routeId!!)
        if (route == null) {
            dismissSheet()
            return
        }

        view_.findViewById<TextView>(ViewIds.name).text = route.getName()

        // Only a non-null, non-empty description is shown, parsed as HTML; on API 24 and later the
        // legacy mode flag is passed, and older versions use the one-argument call.
        if (route.getDescription() != null && route.getDescription() != "") {
            view_.findViewById<TextView>(ViewIds.description).visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                view_.findViewById<TextView>(ViewIds.description).text =
                    Html.fromHtml(route.getDescription(), Html.FROM_HTML_MODE_LEGACY)
            else
                @Suppress("DEPRECATION")
                view_.findViewById<TextView>(ViewIds.description).text =
                    Html.fromHtml(route.getDescription())
        } else
            view_.findViewById<TextView>(ViewIds.description).visibility = View.GONE

        // Rounds to a whole number, so 12.6 in the long unit becomes "13" followed by the unit
        // label from resources.
        val distanceValueText = String.format(
            Locale.getDefault(),
            "%.0f %s",
            distanceUtils.toLongDistance(route.getDistance()),
            getString(distanceUtils.distanceUnit.labelRes)
        )
        view_.findViewById<TextView>(ViewIds.distance).text = distanceValueText

        // The duration is in seconds. For example, 5430 gives 5430 % 3600 = 1830, which is 30
        // minutes, and 5430 / 3600 = 1 hour, so the text reads 1, the hours label, a space, then
        // 30 and the minutes label. Under 3600 seconds the hour part is left out.
        val minutes = (route.getDuration() % 3600).toInt() / 60
        val hours = route.getDuration().toInt() / 3600
        val durationText =
            (if (hours >= 1) (hours.toString() + getString(R.string.hours_short) + " ") else "") +
                    minutes + getString(R.string.minutes_short)
        view_.findViewById<TextView>(ViewIds.duration).text = durationText

        if (showActions) {
            val openRoute = view_.findViewById<LinearLayout>(ViewIds.open)
            // The sheet is dismissed only when the list fragment is found, so if the lookup fails
            // the sheet stays open.
            openRoute.setOnClickListener {
                val fragment = findRoutesFragment()
                if (fragment != null && fragment is RouteListFragment) {
                    fragment.openRoute(route)
                    dismissSheet()
                }
            }

            val download = view_.findViewById<LinearLayout>(ViewIds.download)
            download.setOnClickListener {
                val fragment = findRoutesFragment()
                if (fragment != null && fragment is RouteListFragment) {
                    fragment.downloadRoute(route, false, false)
                    dismissSheet()
                }
            }

            // Copy is offered only when there is no server event id (null or 0). Its label becomes
            // the duplicate text when there is also no server group id, and the use-route text
            // otherwise.
            if (route.serverEventID == null || route.serverEventID == 0) {
                view_.findViewById<LinearLayout>(ViewIds.copy)
                    .setOnClickListener {
                        val fragment = findRoutesFragment()
                        if (fragment != null && fragment is RouteListFragment) {
                            fragment.copyRoute(route)
                            dismissSheet()
                        }
                    }
                view_.findViewById<TextView>(ViewIds.copytext).text =
                    if (route.serverGroupID == null || route.serverGroupID == 0) getString(R.string.file_copy_duplicate) else getString(
                        R.string.use_route)
            } else {
                view_.findViewById<LinearLayout>(ViewIds.copy).visibility = View.GONE
            }

            // Delete is offered for downloaded routes or when both server ids are null or both are
            // 0. A mix such as a null group with an event id of 0 matches neither test, so delete
            // stays hidden.
            if (route.isDownloaded || (route.serverGroupID == null && route.serverEventID == null) ||
                (route.serverGroupID == 0 && route.serverEventID == 0)
            ) {
                view_.findViewById<LinearLayout>(ViewIds.delete).visibility = View.VISIBLE
                view_.findViewById<LinearLayout>(ViewIds.delete).setOnClickListener {
                    val fragment = findRoutesFragment()
                    if (fragment != null && fragment is RouteListFragment) {
                        fragment.confirmDelete(route)
                        dismissSheet()
                    }
                }
            } else {
                view_.findViewById<LinearLayout>(ViewIds.delete).visibility = View.GONE
            }
        } else {
            // Without actions, all four action rows are hidden and only the cancel button stays
            // active.
            view_.findViewById<LinearLayout>(ViewIds.open).visibility = View.GONE
            view_.findViewById<LinearLayout>(ViewIds.download).visibility = View.GONE
            view_.findViewById<LinearLayout>(ViewIds.copy).visibility = View.GONE
            view_.findViewById<LinearLayout>(ViewIds.delete).visibility = View.GONE
        }

        val cancel = view_.findViewById<Button>(ViewIds.cancel)
        cancel.setOnClickListener { dismissSheet() }
    }

    /**
     * Only STATE_HIDDEN is handled: dragging the sheet fully down dismisses the dialog, and slide
     * progress is ignored.
     */
    private val sheetCallback: BottomSheetBehavior.BottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_HIDDEN -> dismissSheet()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
