/*
 * Uploads one locally recorded track. It loads the track's points, sets each point's distance from
 * the previous one in meters, and sends them with the track metadata through jobService.api. A
 * track without points is deleted instead. On a success status the track is flagged uploaded and
 * downloaded, given the server ID, update time and privacy setting, and saved back to
 * jobService.database. A non-success status throws to the caller.
 */
package com.evtevan.navigation.upload

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evtevan.navigation.api.APIDateDeserializer
import com.evtevan.navigation.api.outgoing.TrackUploadMessage
import com.evtevan.navigation.objects.TrackLocal
import com.evtevan.navigation.util.DistanceConverter

fun uploadTrack(jobService: JobService, track: TrackLocal?) {
    if (track == null) {
        throw RuntimeException("Local DB null track")
    }

    if (Log.isLoggable(jobService.loggerTag, Log.INFO)) Log.i(jobService.loggerTag, "Track " + track.localID)
    val trackPoints = jobService.database.getTrackpointsForTrack(track)
    if (trackPoints == null || trackPoints.size == 0) {
        // LocalDB Sync: the track has no points, delete it from the DB
        jobService.database.deleteTrack(track)
    } else {
        // LocalDB Sync: exists on our device. There are details to process...
        var lastLat: Double? = null
        var lastLon: Double? = null
        var distance: Double
        // The first point gets 0.0; each later point gets the haversine distance to its
        // predecessor times 1000, so 0.25 km becomes 250.0 m.
        for (tp in trackPoints) {
            distance = 0.0
            // lastLon is always assigned together with lastLat, so it is non-null here.
            if (lastLat != null) {
                // distance from the previous point in km
                distance = DistanceConverter.haversineKm(lastLat, lastLon!!, tp.latitude, tp.longitude) * 1000 // we take meters
            }
            tp.distance = distance
            lastLat = tp.latitude
            lastLon = tp.longitude
        }

        // The sharing setting is sent as the track's privacy and is stored on the track again
        // after success; isRecommended is sent as 1 or 0.
        val message = TrackUploadMessage(
            track.name, track.getServerRouteID(),
            trackPoints, jobService.settings.getSharingFinishedTracks().get() as Int, track.getMode(),
            (if (track.isRecommended) 1 else 0), track.createdOn, track.lastUpdated
        )

        if (Log.isLoggable(jobService.loggerTag, Log.INFO)) Log.i(jobService.loggerTag, "Uploading track with ID " + track.localID)

        val response = jobService.api.uploadTrack(message)
        if (response != null) {
            // The thrown message joins status and error, for example "error, bad route".
            if (!response.status.equals("success")) {
                var errorText = ""
                errorText += response.status
                errorText += ", " + response.error
                throw RuntimeException(errorText)
            }

            // TRACK: Sync Details on Success
            // LocalDB Sync On True Status
            track.isUploaded = true
            track.isDownloaded = true
            track.serverID = response.serverTrackID

            // Only a NullPointerException is caught here, so on that failure the track is still
            // saved with its previous lastUpdated value.
            try {
                track.lastUpdated = APIDateDeserializer.deserializeSimple(response.updated)
            } catch (e: NullPointerException) {
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("Failed to deserialize " + response.updated, e))
            }

            track.privacy = jobService.settings.getSharingFinishedTracks().get() as Int
            if (Log.isLoggable(jobService.loggerTag, Log.INFO)) Log.i(jobService.loggerTag, "Put track to server on ID " + track.serverID)
            jobService.database.updateTrack(track)
        }
    }
}
