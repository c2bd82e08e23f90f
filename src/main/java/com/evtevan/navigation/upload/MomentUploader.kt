package com.evtevan.navigation.upload

import com.evtevan.navigation.api.outgoing.MomentUploadMessage
import com.evtevan.navigation.objects.Moment
import java.io.File

/**
 * Sends a moment's photo and details, attached to its track's server ID. Until its track is on
 * the server the job fails with "track not uploaded" and stays queued (JobService runs tracks
 * first).
 */
object MomentUploader {

    fun uploadMoment(jobService: JobService, moment: Moment?) {
        if (moment == null) {
            throw RuntimeException("Local DB null moment")
        }

        val track = jobService.database.getTrackById(moment.trackID)
            ?: throw RuntimeException("Local DB null track of moment " + moment.id)
        if (track.serverID == 0) {
            throw RuntimeException("track not uploaded")
        }

        val image = encodeImageToBase64(File(moment.file))
        val message = MomentUploadMessage(track.serverID, moment.name, image, moment.createdOn,
            moment.description, moment.latitude, moment.longitude)

        val response = jobService.api.uploadMoment(message)
        if (response != null) {
            if (response.status != "success") {
                throw RuntimeException(response.status + ", " + response.error)
            }
            moment.isUploaded = true
            jobService.database.updateMoment(moment)
        }
    }
}
