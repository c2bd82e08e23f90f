/*
 * Shows a reorderable list of waypoints in a RecyclerView, switches to an empty placeholder when
 * the list has no items, and reports each removal and each finished reorder through onListChanged.
 * showWaypoints copies the given list into a WaypointAdapter and attaches an ItemTouchHelper
 * driven by WaypointTouchCallback. A drag starts from a row's reorder handle or a long press on
 * the row. Moves during a drag are only marked as pending and are reported once, when clearView
 * ends the drag. A swipe or the delete button removes the row at once and shows a snackbar that
 * can forward to the activity's undo button.
 */
package com.evtevan.navigation.editor.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.evtevan.navigation.R
import com.evtevan.navigation.ViewIds
import com.evtevan.navigation.editor.activity.EditorActivity
import com.evtevan.navigation.editor.model.Waypoint
import java.util.Collections

class WaypointListFragment : Fragment() {

    lateinit var editor: EditorActivity
    lateinit var coordinatorLayout: CoordinatorLayout

    lateinit var itemTouchHelper: ItemTouchHelper
    var onListChanged: (ArrayList<Waypoint>) -> Unit = {}
    var onWaypointClick: (Waypoint) -> Unit = {}


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.editor_waypoint_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // EditorActivity.
        editor = activity as EditorActivity
        coordinatorLayout = view.findViewById(R.id.coordinator)

        // Only the layout manager is set here; the adapter is created on the first showWaypoints
        // call.
        view.findViewById<RecyclerView>(ViewIds.list).layoutManager = LinearLayoutManager(activity)
    }

    /**
     * Uses view!!, so calling this before onCreateView returns or after the view is destroyed
     * throws.
     */
    fun updateEmptyState(isEmpty: Boolean) {
        view!!.findViewById<LinearLayout>(ViewIds.empty).visibility = if (isEmpty) View.VISIBLE else View.GONE
        view!!.findViewById<RecyclerView>(ViewIds.list).visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    /**
     * The adapter gets its own ArrayList copy, so swaps and removals change that copy and not the
     * caller's list. Later calls reuse the existing adapter.
     */
    fun showWaypoints(waypoints: List<Waypoint>) {
        updateEmptyState(waypoints.isEmpty())

        val recyclerView = view!!.findViewById<RecyclerView>(ViewIds.list)

        if (recyclerView.adapter == null) {
            recyclerView.adapter = WaypointAdapter()
        }

        (recyclerView.adapter as WaypointAdapter).replaceWaypoints(ArrayList(waypoints))
        // A new helper is built on each call after the previous one is detached, and startDrag
        // uses whichever was assigned last.
        if (::itemTouchHelper.isInitialized) itemTouchHelper.attachToRecyclerView(null)
        itemTouchHelper = ItemTouchHelper(WaypointTouchCallback(recyclerView.adapter as WaypointAdapter))
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    fun showDeleteSnackbar() {
        val snackbar = Snackbar.make(coordinatorLayout, R.string.ian_editor_action_delete_waypoint_snackbar, Snackbar.LENGTH_SHORT)

        val undoButton = editor.findViewById<Button>(ViewIds.undo)

        // Undo is offered only while the activity's undo button is visible; tapping it clicks that
        // button.
        if (undoButton.visibility == View.VISIBLE) {
            snackbar.setAction(R.string.ian_editor_action_undo) { editor.findViewById<Button>(ViewIds.undo).performClick() }
        }

        snackbar.show()
    }

    inner class WaypointAdapter : RecyclerView.Adapter<WaypointViewHolder>() {
        lateinit var waypoints: ArrayList<Waypoint>

        /**
         * Set by moveItem and cleared by dispatchPendingUpdates, so a drag across several rows
         * triggers onListChanged only once.
         */
        private var hasPendingChanges = false

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaypointViewHolder {
            val inflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.editor_waypoint_list_item, parent, false)
            return WaypointViewHolder(view)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onBindViewHolder(holder: WaypointViewHolder, position: Int) {
            // This item is captured by the row click listener below, so a click reports the
            // waypoint this holder was last bound to.
            val point = waypoints[position]

            val res = editor.resources
            // Icons are numbered by position; positions beyond 200 fall back to the first icon
            val iconId = res.getIdentifier(
                "waypoint_icon_" + point.color.asString + "_" + (if (position + 1 > 200) 1 else position + 1),
                "drawable",
                editor.packageName
            )
            holder.leftIcon.setImageResource(iconId)

            // An empty name falls back to the generic label.
            holder.textView.text = if (point.name.isNotEmpty()) point.name else getString(R.string.ian_editor_list_name_generic)
            holder.deleteButton.setOnClickListener {
                // Reads the holder's current position at click time, because moves and removals
                // shift rows without rebinding them.
                val current = holder.adapterPosition
                if (current != RecyclerView.NO_POSITION) removeItem(current)
            }

            // The drag starts on ACTION_DOWN, before a long press could fire. Returning false
            // leaves the event unconsumed.
            holder.reorderHandle.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    startDrag(holder)
                }

                false
            }
            holder.rootView.setOnClickListener { onWaypointClick(point) }
            holder.rootView.setOnLongClickListener {
                startDrag(holder)
                true
            }
        }

        fun startDrag(holder: WaypointViewHolder) {
            itemTouchHelper.startDrag(holder)
        }

        override fun getItemCount(): Int {
            return waypoints.size
        }

        fun replaceWaypoints(waypoints: ArrayList<Waypoint>) {
            this.waypoints = waypoints

            notifyDataSetChanged()
        }

        /**
         * Shifts by adjacent swaps so that the rows in between slide by one. Example: [A,B,C,D]
         * moved from 1 to 3 goes through swap(1,2) to [A,C,B,D], then swap(2,3) to [A,C,D,B].
         * Moving from 3 to 1 instead gives [A,D,B,C].
         */
        fun moveItem(from: Int, to: Int) {
            if (from < to) {
                for (i in from until to) {
                    Collections.swap(
                        waypoints,
                        i,
                        i + 1
                    )
                }
            } else {
                for (i in from downTo to + 1) {
                    Collections.swap(
                        waypoints,
                        i,
                        i - 1
                    )
                }
            }

            hasPendingChanges = true

            notifyItemMoved(from, to)
        }

        /**
         * The position must be in range, or removeAt throws. The listener and the empty state are
         * updated before the removal animation is posted.
         */
        fun removeItem(position: Int) {
            waypoints.removeAt(position)

            notifyListChanged()
            notifyItemRemoved(position)
            showDeleteSnackbar()
        }

        /**
         * Called when a drag ends. It reports the list once if any move happened and then resets
         * the flag.
         */
        fun dispatchPendingUpdates() {
            if (hasPendingChanges) {
                notifyListChanged()
            }

            hasPendingChanges = false
        }

        /**
         * The listener receives the adapter's own list instance.
         */
        fun notifyListChanged() {
            updateEmptyState(waypoints.size == 0)
            onListChanged(waypoints)
        }
    }

    class WaypointViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val leftIcon: ImageView = itemView.findViewById(R.id.leftIcon)
        val textView: TextView = itemView.findViewById(R.id.text)
        val deleteButton: ImageView = itemView.findViewById(R.id.delete)
        val reorderHandle: ImageView = itemView.findViewById(R.id.reorder)
    }

    class WaypointTouchCallback(private val adapter: WaypointAdapter) : ItemTouchHelper.Callback() {

        /**
         * Built-in long-press dragging is turned off because rows call startDrag themselves from
         * the handle and from a long click.
         */
        override fun isLongPressDragEnabled(): Boolean {
            return false
        }

        /**
         * Rows drag vertically and swipe in either horizontal direction; a swipe deletes the row
         * through onSwiped.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                ItemTouchHelper.START or ItemTouchHelper.END
            )
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            adapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)

            return true // true if viewHolder has been moved to the adapter's target position, false otherwise.
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            adapter.removeItem(viewHolder.adapterPosition)
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)

            // Only this list's row holders flush the pending moves.
            if (viewHolder is WaypointViewHolder) {
                adapter.dispatchPendingUpdates()
            }
        }
    }
}
