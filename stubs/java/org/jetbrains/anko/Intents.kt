// Stand-in for Anko's intent helpers (org.jetbrains.anko: startActivity, startActivityForResult,
// startService, share), which no registry here serves: each builds a real Intent for the class
// named by its type argument, puts every pair in it as an extra, and hands it to the Context.
package org.jetbrains.anko

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Int>) {
    startActivity(createIntent(this, T::class.java, params))
}

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Int>) {
    startActivityForResult(createIntent(this, T::class.java, params), requestCode)
}

inline fun <reified T : Service> Context.startService(vararg params: Pair<String, Int>): ComponentName? =
    startService(createIntent(this, T::class.java, params))

/** Offers the text to the apps that can send text. */
fun Context.share(text: String) {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_TEXT, text)
    startActivity(Intent.createChooser(intent, null))
}

@PublishedApi
internal fun createIntent(ctx: Context, clazz: Class<*>, params: Array<out Pair<String, Int>>): Intent {
    val intent = Intent(ctx, clazz)
    for ((key, value) in params) {
        intent.putExtra(key, value)
    }
    return intent
}
