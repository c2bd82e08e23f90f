/*
 * Shows and edits one route's settings inside the route editor. When the view is created, it reads
 * the current route from the host activity's controller state and fills the widgets through
 * bindRoute. It then wires row clicks, a privacy popup and switch changes so that each edit goes
 * back as a modified copy of the route through transformRoute. Privacy changes pass recalculate =
 * false, while the avoid switches use transformRoute's default. The last two switches skip the
 * route and read and write the controller's editor preferences directly.
 */
package com.evtevan.navigation.editor.fragment

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.evtevan.navigation.R
import com.evtevan.navigation.editor.activity.EditorActivity
import com.evtevan.navigation.editor.model.RouteState
import com.evtevan.navigation.editor.model.toUserString
import com.evtevan.navigation.objects.Route

class RouteSettingsFragment : Fragment() {

    /**
     * The callback runs on every change of checked state, including changes made in code by
     * setting isChecked. The lambda takes no arguments, so callers read the new state from the
     * switch's isChecked.
     */
    fun SwitchCompat.setParentClickListener(listener: () -> Unit) {
        setOnCheckedChangeListener { _, _ ->
            listener()
        }
    }

    /**
     * Pushes a RouteState into the existing views, so it needs the inflated view. requireView
     * throws if this is called before onCreateView or after the view is destroyed. If the
     * listeners are already attached, setting the switches here fires them.
     */
    fun bindRoute(route: RouteState) {
        requireView().findViewById<TextView>(R.id.nameValue).text = route.name
        route.description?.let {
            // API 24 and newer takes an explicit mode flag; older versions only have the
            // single-argument fromHtml.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                requireView().findViewById<TextView>(R.id.descriptionValue).text = Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY)
            } else {
                requireView().findViewById<TextView>(R.id.descriptionValue).text = Html.fromHtml(it)
            }
        } ?: run {
            requireView().findViewById<TextView>(R.id.descriptionValue).text = getString(R.string.ian_editor_menu_routedescription_null)
        }

        // Italic marks the placeholder: a null description gives ITALIC, and any non-null text,
        // even an empty one, gives NORMAL.
        requireView().findViewById<TextView>(R.id.descriptionValue).setTypeface(null, if(route.description == null) Typeface.ITALIC else Typeface.NORMAL)

        requireView().findViewById<TextView>(R.id.privacyValue).text =
            route.settings.privacy.toUserString(context!!)

        requireView().findViewById<SwitchCompat>(R.id.avoidHighways).isChecked = route.settings.avoidHighways
        requireView().findViewById<SwitchCompat>(R.id.avoidTollroads).isChecked = route.settings.avoidTollroads
        requireView().findViewById<SwitchCompat>(R.id.avoidFerries).isChecked = route.settings.avoidFerries
        requireView().findViewById<SwitchCompat>(R.id.avoidDirtRoads).isChecked = route.settings.avoidDirtRoads
        requireView().findViewById<SwitchCompat>(R.id.avoidTunnels).isChecked = route.settings.avoidTunnels
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    = inflater.inflate(R.layout.editor_route_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException if the host is not an EditorActivity.
        val activity = (activity as EditorActivity)
        val controller = activity.controller

        val viewModel = controller.stateControllerRef

        // Binding runs before any switch listener exists, so the initial isChecked assignments do
        // not call transformRoute.
        bindRoute(viewModel.route)

        requireView().findViewById<LinearLayout>(R.id.nameLayout).setOnClickListener {
            activity.controller.editName()
        }

        requireView().findViewById<LinearLayout>(R.id.descriptionLayout).setOnClickListener {
            activity.controller.editDescription()
        }

        requireView().findViewById<TextView>(R.id.privacyValue).run {
            // The popup is anchored to the privacy value text but is opened by a click anywhere on
            // the privacy row.
            val popup = PopupMenu(activity, this)
            popup.menuInflater.inflate(R.menu.privacy, popup.menu)
            popup.setOnMenuItemClickListener { item ->
                viewModel.transformRoute(recalculate = false) {
                    copy(settings = settings.copy(privacy =
                        (when (item.itemId) {
                            R.id.privacy_private -> Route.Privacy.PRIVATE
                            R.id.privacy_friends -> Route.Privacy.FRIENDS
                            R.id.privacy_public -> Route.Privacy.PUBLIC
                            else -> settings.privacy
                        })
                    ))
                }
                // Returning true tells PopupMenu that the click was handled.
                return@setOnMenuItemClickListener true
            }

            requireView().findViewById<LinearLayout>(R.id.privacyLayout).setOnClickListener {
                popup.show()
            }

        }

        requireView().findViewById<SwitchCompat>(R.id.avoidHighways).run {
            setParentClickListener {
                viewModel.transformRoute {
                    // Inside run, isChecked refers to this switch and is read when the callback
                    // runs, so it holds the new state.
                    copy(settings = settings.copy(avoidHighways = isChecked))
                }
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.avoidTollroads).run {
            setParentClickListener {
                viewModel.transformRoute {
                    copy(settings = settings.copy(avoidTollroads = isChecked))
                }
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.avoidFerries).run {
            setParentClickListener {
                viewModel.transformRoute {
                    copy(settings = settings.copy(avoidFerries = isChecked))
                }
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.avoidDirtRoads).run {
            setParentClickListener {
                viewModel.transformRoute {
                    copy(settings = settings.copy(avoidDirtRoads = isChecked))
                }
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.avoidTunnels).run {
            setParentClickListener {
                viewModel.transformRoute {
                    copy(settings = settings.copy(avoidTunnels = isChecked))
                }
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.askRoutepointName).run {
            // The preference value is set before the listener is attached, so this first
            // assignment is not written back.
            isChecked = activity.controller.editorPreferences.askForRouteName


            setParentClickListener {
                activity.controller.editorPreferences.askForRouteName = isChecked
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.moveWaypointsToRoad).run {
            isChecked = activity.controller.editorPreferences.moveWaypointsToRoad

            setParentClickListener {
                activity.controller.editorPreferences.moveWaypointsToRoad = isChecked
            }
        }

        
    }

    /**
     * Only calls super; the listeners set in onViewCreated are not removed here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
