// Stand-in for Anko's logging (org.jetbrains.anko.AnkoLogger and its debug/info/error), which no
// registry here serves: a class that implements AnkoLogger writes to android.util.Log under its
// loggerTag, by default its own simple class name cut to the 23 characters Log allows.
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.take(23)
}

fun AnkoLogger.debug(message: Any?) {
    Log.d(loggerTag, message.toString())
}

fun AnkoLogger.info(message: Any?) {
    Log.i(loggerTag, message.toString())
}

fun AnkoLogger.error(message: Any?) {
    Log.e(loggerTag, message.toString())
}

/** The message is built only when the call is made, as in the forms with a plain message. */
inline fun AnkoLogger.debug(message: () -> Any?) {
    Log.d(loggerTag, message().toString())
}

inline fun AnkoLogger.info(message: () -> Any?) {
    Log.i(loggerTag, message().toString())
}

inline fun AnkoLogger.error(message: () -> Any?) {
    Log.e(loggerTag, message().toString())
}
