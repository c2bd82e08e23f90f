// Stand-in for Anko's alert DSL (org.jetbrains.anko.alert and its AlertBuilder), which no registry
// here serves: the block sets title, message, customView, isCancelable and the buttons, and show()
// builds and shows an androidx.appcompat.app.AlertDialog from them.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.appcompat.v7.Appcompat

/**
 * The factory argument is ignored here, and the result is always an appcompat AlertDialog; in Anko
 * the factory decides which builder and dialog type alert creates.
 */
fun Context.alert(
    factory: Appcompat,
    title: CharSequence? = null,
    init: AlertBuilder.() -> Unit
): AlertBuilder {
    val builder = AlertBuilder(this)
    builder.title = title
    builder.init()
    return builder
}

class AlertBuilder(private val ctx: Context) {
    var title: CharSequence? = null
    var message: CharSequence? = null
    var customView: View? = null
    var isCancelable: Boolean = true

    private var positive: Pair<Int, (DialogInterface) -> Unit>? = null
    private var negative: Pair<Int, (DialogInterface) -> Unit>? = null

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        positive = buttonTextResource to onClicked
    }

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        negative = buttonTextResource to onClicked
    }

    fun show(): AlertDialog {
        val builder = AlertDialog.Builder(ctx)
        title?.let { builder.setTitle(it) }
        message?.let { builder.setMessage(it) }
        customView?.let { builder.setView(it) }
        builder.setCancelable(isCancelable)
        positive?.let { (text, onClicked) -> builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) } }
        negative?.let { (text, onClicked) -> builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) } }
        return builder.show()
    }
}
