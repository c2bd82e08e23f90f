/*
 * Builds an info bubble view from a BubbleInfo and a BubbleActions. It inflates the layout, hides
 * the inner bubble and sets its width to 80% of the screen, wires each non-null action to its
 * button, and lets an overflow button toggle an extra panel. Once the view is laid out, it reports
 * its size through whenMeasured. Callers must assign that callback before the first layout pass,
 * or the lateinit access throws.
 */
package com.evtevan.navigation.ui.editorbubble

import android.app.Activity
import android.graphics.Point
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton

import com.evtevan.navigation.R
import com.evtevan.navigation.editor.activity.EditorActivity

class BubbleViewFactory(val activity: EditorActivity) {

    /**
     * Called once per created view, with the root's width and height after layout.
     */
    lateinit var whenMeasured: (width: Int, height: Int) -> Unit

    fun createBubbleView(
        info: BubbleInfo,
        actions: BubbleActions,
        parent: ViewGroup? = null,
        expandOverflowIfNeeded: Boolean = false
    ): View {
        val inflater = LayoutInflater.from(activity)
        val root = inflater.inflate(R.layout.editor_waypoint_bubble, parent, false) as ViewGroup

        // VERSTECKE DIE ECHTE BUBBLE
        root.getChildAt(0).visibility = View.INVISIBLE
        // Setze die Breite direkt
        (root.getChildAt(0)).layoutParams = FrameLayout.LayoutParams(
            (getScreenWidth(activity) * 0.8).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // helpers
        fun bindButton(id: Int, action: (() -> Unit)?, goneIfNull: Int = View.GONE) {
            val btn = root.findViewById<AppCompatImageButton>(id)
            if (action == null) btn.visibility = goneIfNull
            else btn.setOnClickListener { action() }
        }

        // A null action hides its button and gives it no listener. Previous and next use INVISIBLE
        // so they keep their space, while the others collapse with GONE.
        bindButton(R.id.previous, actions.previous, View.INVISIBLE)
        bindButton(R.id.next, actions.next, View.INVISIBLE)
        bindButton(R.id.editName, actions.edit)
        bindButton(R.id.favorite, actions.favorite)
        bindButton(R.id.zoom, actions.zoom)
        bindButton(R.id.delete, actions.delete)
        bindButton(R.id.add, actions.add)
        bindButton(R.id.move, actions.move)
        bindButton(R.id.color, actions.color)
        bindButton(R.id.note, actions.note)

        root.findViewById<TextView>(R.id.name).text = info.name
        root.findViewById<TextView>(R.id.coordinates).text = info.coords
        root.findViewById<TextView>(R.id.description).apply {
            // The description row collapses when there is no description.
            visibility = if (info.description != null) View.VISIBLE else View.GONE
            text = info.description
        }

        // Close always clears the info bubble through the activity's map controller first, then
        // runs the optional close callback.
        root.findViewById<View>(R.id.close).setOnClickListener {
            activity.controller.mapController.clearInfoBubble()
            actions.close?.invoke()
        }

        val overflowBtn = root.findViewById<ImageButton>(R.id.overflow)
        // The overflow button is shown only when at least one of note, color or favorite is set.
        overflowBtn.visibility =
            if (actions.note == null && actions.color == null && actions.favorite == null) View.GONE else View.VISIBLE
        overflowBtn.setOnClickListener { _ ->
            val overflow = root.findViewById<View>(R.id.actionsOverflow)
            val bottom = root.findViewById<View>(R.id.bubbleBottom)
            // Each click swaps the overflow panel and the bottom row, so exactly one of them is
            // visible, and the icon changes to match.
            if (overflow.visibility == View.VISIBLE) {
                overflow.visibility = View.GONE
                bottom.visibility = View.VISIBLE
                overflowBtn.setImageResource(R.drawable.editor_icon_overflow)
            } else {
                overflow.visibility = View.VISIBLE
                bottom.visibility = View.GONE
                overflowBtn.setImageResource(R.drawable.editor_icon_overflowfold)
            }
        }

        // performClick runs the listener set just above, so the panel opens only when the button
        // would be visible.
        if (expandOverflowIfNeeded && (actions.note != null || actions.color != null || actions.favorite != null)) {
            overflowBtn.performClick()
        }

        // Messen, sobald das Layout eine Größe hat
        root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself before reporting, so each view reports its size at
                // most once.
                root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                whenMeasured(root.width, root.height)
            }
        })

        return root
    }

    /**
     * Returns the default display's width in pixels. For example, a screen 1080 pixels wide gives
     * a bubble 864 pixels wide.
     */
    fun getScreenWidth(activity: Activity): Int {
        val wm = activity.windowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }
}
