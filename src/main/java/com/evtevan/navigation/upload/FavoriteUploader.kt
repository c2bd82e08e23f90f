/*
 * Uploads one local favourite for JobService, choosing the call by its status: NEW sends name,
 * position and both dates to the add call, CHANGED sends the server ID with the editable fields to
 * the update call. A status other than success throws with that status as message, and a null
 * response changes nothing locally. After success the status becomes NORMAL and the record is
 * written back, so a later call with this favourite falls into the NORMAL branch and sends
 * nothing.
 */
package com.evtevan.navigation.upload

import com.evtevan.navigation.api.outgoing.FavoriteUpdateMessage
import com.evtevan.navigation.api.outgoing.FavoriteUploadMessage
import com.evtevan.navigation.objects.Favorite
import com.evtevan.navigation.objects.FavoriteLocal

/**
 * Sends a local favourite by its status: NEW is added on the server and keeps the server's ID,
 * CHANGED updates the server's record. Either way it is NORMAL afterwards.
 */
object FavoriteUploader {

    fun uploadFavorite(jobService: JobService, favorite: FavoriteLocal?) {
        // A null favourite throws rather than being skipped.
        if (favorite == null) {
            throw RuntimeException("Local DB null favorite")
        }

        when (favorite.status) {
            Favorite.Status.NEW -> {
                val response = jobService.api.uploadFavorite(FavoriteUploadMessage(
                    favorite.name, favorite.latitude, favorite.longitude, favorite.dateCreated, favorite.lastUpdated))
                if (response != null) {
                    if (response.status != "success") {
                        throw RuntimeException(response.status)
                    }
                    // The server ID is taken only when the answer includes a favourite; otherwise
                    // the local value stays.
                    if (response.favorite != null) {
                        favorite.serverID = response.favorite.serverID
                    }
                    favorite.setStatus(Favorite.Status.NORMAL)
                    jobService.database.updateFavorite(favorite)
                }
            }
            Favorite.Status.CHANGED -> {
                val response = jobService.api.updateFavorite(FavoriteUpdateMessage(
                    favorite.serverID, favorite.name, favorite.latitude, favorite.longitude, favorite.lastUpdated))
                if (response != null) {
                    if (response.status != "success") {
                        throw RuntimeException(response.status)
                    }
                    favorite.setStatus(Favorite.Status.NORMAL)
                    jobService.database.updateFavorite(favorite)
                }
            }
            else -> {
                // NORMAL: the server has it as it is
            }
        }
    }
}
