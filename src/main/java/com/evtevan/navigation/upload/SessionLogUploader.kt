/*
 * Uploads one recorded session log: reads the file named by the SessionLog as UTF-8 text,
 * Base64-encodes it, sends it through service.api and, on a success status, marks the log uploaded
 * in service.database. An unreadable file, an OutOfMemoryError or a NullPointerException deletes
 * the database record. Any other failure, including a non-success status, is only reported to
 * Crashlytics and leaves the record as it was.
 */
package com.evtevan.navigation.upload

import android.util.Base64
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evtevan.navigation.api.outgoing.NavigationSessionMessage
import com.evtevan.navigation.objects.SessionLog
import java.io.File

fun uploadSessionLog(service: JobService, log: SessionLog) {
    try {
        val file = File(log.filename)

        // An unreadable file drops its database record at once, so no upload is attempted.
        if (!file.canRead()) {
            service.database.deleteSessionLog(log)
            if (Log.isLoggable(service.loggerTag, Log.ERROR)) Log.e(service.loggerTag, "Unable to read the log file.")
            return
        }

        if (Log.isLoggable(service.loggerTag, Log.INFO)) Log.i(service.loggerTag, "Encoding session log " + file.name)
        System.gc()
        val sb = StringBuilder()
        // forEachLine strips each line terminator and one newline is appended per line, so
        // "a\r\nb" becomes "a\nb\n".
        file.forEachLine(Charsets.UTF_8) { line ->
            sb.append(line).append("\n")
        }
        val fileText = sb.toString()
        val fileBase64 = Base64.encodeToString(fileText.toByteArray(charset("UTF-8")), Base64.DEFAULT)

        // An empty file yields an empty encoding and is raised as a failure, which the generic
        // catch records without deleting the log.
        if(fileBase64.isEmpty() || fileBase64.equals("")){
            throw RuntimeException("Unable to encode the log file.")
        }

        if (Log.isLoggable(service.loggerTag, Log.INFO)) Log.i(service.loggerTag, "Done encoding session log " + file.name)

        val message = NavigationSessionMessage(
            log,
            fileBase64
        )

        val response = service.api.uploadNavigationSession(message)

        // A null response neither throws nor updates the log.
        if (response != null) {
            if (!response.status.equals("success")) {
                throw RuntimeException(response.status)
            } else {
                log.isUploaded = true
                service.database.updateSessionLog(log)
                if (Log.isLoggable(service.loggerTag, Log.INFO)) Log.i(service.loggerTag, "Done with log " + file.name)
            }
        }
    } catch (e: OutOfMemoryError) {
        service.database.deleteSessionLog(log)
        if (Log.isLoggable(service.loggerTag, Log.ERROR)) Log.e(service.loggerTag, "Not enough memory to read the log file.")
        FirebaseCrashlytics.getInstance().recordException(e)
    } catch (e: Exception) {
        if (e is NullPointerException) {
            service.database.deleteSessionLog(log)
            if (Log.isLoggable(service.loggerTag, Log.ERROR)) Log.e(service.loggerTag, "Unable to read the log file.")
        }
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
