package com.evtevan.navigation.upload

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evtevan.navigation.api.APIDateDeserializer
import com.evtevan.navigation.api.outgoing.TrackUploadMessage
import com.evtevan.navigation.objects.TrackLocal
import com.evtevan.navigation.util.DistanceConverter

/**
 * A null track is an error here, not a no-op.
 */
fun uploadTrack(jobService: JobService, t: TrackLocal?) {
    if (t == null) {
        throw RuntimeException("Local DB null track")
    }

    if (Log.isLoggable(jobService.loggerTag, Log.INFO)) Log.i(jobService.loggerTag, "Track " + t.localID)
    val trackPoints = jobService.database.getTrackpointsForTrack(t)
    // A track without points is removed locally and never sent.
    if (trackPoints == null || trackPoints.size == 0) {
        // LocalDB Sync: the track has no points, delete it from the DB
        jobService.database.deleteTrack(t)
    } else {
        // LocalDB Sync: exists on our device. There are details to process...
        var lastLat: Double? = null
        var lastLon: Double? = null
        var distance: Double
        for (tp in trackPoints) {
            distance = 0.0
            // Each point stores its distance in metres from the previous point. The first point
            // gets 0.0, and points 1.5 km apart give 1500.0.
            if (lastLat != null) {
                // distance from the previous point in km
                distance = DistanceConverter.haversineKm(lastLat, lastLon!!, tp.latitude, tp.longitude) * 1000 // we take meters
            }
            tp.distance = distance
            lastLat = tp.latitude
            lastLon = tp.longitude
        }

        // The sharing setting must hold an Int, or the cast throws ClassCastException.
        val mtm = TrackUploadMessage(
            t.name, t.getServerRouteID(),
            trackPoints, jobService.settings.getSharingFinishedTracks().get() as Int, t.getMode(),
            (if (t.isRecommended) 1 else 0), t.createdOn, t.lastUpdated
        )

        if (Log.isLoggable(jobService.loggerTag, Log.INFO)) Log.i(jobService.loggerTag, "Uploading track with ID " + t.localID)

        val authResponse = jobService.api.uploadTrack(mtm)
        // With a null response the track stays as it was and is not marked uploaded.
        if (authResponse != null) {
            if (!authResponse.status.equals("success")) {
                // The message reads "status, error".
                var errorText = ""
                errorText += authResponse.status
                errorText += ", " + authResponse.error
                throw RuntimeException(errorText)
            }

            // TRACK: Sync Details on Success
            // LocalDB Sync On True Status
            t.isUploaded = true
            t.isDownloaded = true
            t.serverID = authResponse.serverTrackID

            // Only a NullPointerException is caught here. lastUpdated then keeps its previous
            // value and the upload still counts as done.
            try {
                t.lastUpdated = APIDateDeserializer.deserializeSimple(authResponse.updated)
            } catch (e: NullPointerException) {
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("Failed to deserialize " + authResponse.updated, e))
            }

            t.privacy = jobService.settings.getSharingFinishedTracks().get() as Int
            if (Log.isLoggable(jobService.loggerTag, Log.INFO)) Log.i(jobService.loggerTag, "Put track to server on ID " + t.serverID)
            // Saved only after every server-side field has been applied.
            jobService.database.updateTrack(t)
        }
    }
}
