/*
 * Offers a one-field text prompt built from one dialog layout, in two forms. showTextInputDialog
 * shows an alert with either the name or the description field and passes the entered text to
 * onComplete when OK is pressed. TextInputDialog is an embeddable view that holds only the name
 * field. The companion function and TextInputDialogFactory just forward to these.
 */
package com.evtevan.navigation.ui.editorbubble

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.evtevan.navigation.R

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat

fun showTextInputDialog(
    activity: Activity?,
    title: String,
    onComplete: (String) -> Unit,
    defaultText: String = "",
    addDescription: Boolean = false
) {
    // With no activity, or one that is finishing, nothing is shown and onComplete is never called.
    if (activity == null || activity.isFinishing) return

    // Inflate deinen XML-Dialog
    val view = LayoutInflater.from(activity).inflate(R.layout.editor_add_routepoint_dialog, null, false)

    // Wähle das richtige Eingabefeld
    val editView = if (addDescription) {
        view.findViewById<TextView>(R.id.description)
    } else {
        view.findViewById<TextView>(R.id.name)
    }
    // The chosen field starts with defaultText, which is empty unless given.
    editView.text = defaultText

    // Verstecke das nicht benötigte Feld
    if (addDescription) {
        view.findViewById<TextView>(R.id.name).visibility = View.GONE
    } else {
        view.findViewById<TextView>(R.id.description).visibility = View.GONE
    }

    // Zeige Dialog
    activity.alert(Appcompat, title) {
        customView = view
        isCancelable = true
        // Only OK reports text; dismissing the cancelable dialog calls nothing.
        positiveButton(android.R.string.ok) {
            onComplete(editView.text.toString())
        }
    }.show()
}

/**
 * The prompt's single text field as a view for a caller's own AlertDialog (login: forgotten password),
 * and the name under which the editor calls [showTextInputDialog].
 */
class TextInputDialog(context: Context) : FrameLayout(context) {
    val editText: EditText

    val text: String
        get() = editText.text.toString()

    init {
        // The layout is attached as this frame's child; only the name field stays visible, and its
        // hint is removed.
        LayoutInflater.from(context).inflate(R.layout.editor_add_routepoint_dialog, this, true)
        findViewById<View>(R.id.description).visibility = View.GONE
        editText = findViewById(R.id.name)
        editText.hint = null
    }

    companion object {
        fun showTextInputDialog(
            activity: Activity?,
            title: String,
            onComplete: (String) -> Unit,
            defaultText: String = "",
            addDescription: Boolean = false
        ) = com.evtevan.navigation.ui.editorbubble.showTextInputDialog(activity, title, onComplete, defaultText, addDescription)
    }
}

object TextInputDialogFactory {
    @JvmStatic
    fun create(context: Context): TextInputDialog = TextInputDialog(context)
}
