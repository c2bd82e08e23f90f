package com.evtevan.navigation.upload

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Tells the upload queue screen (QueueActivity) what JobService does, through local broadcasts:
 * a job started, finished or failed (extras type, id and error), and why the service stopped
 * (extra reason: network, navigating, tracking or finished). The id is the queued job's id; a
 * finished job also carries its data, the local id of what was uploaded (read by TrackDetailActivity).
 */
class UploadEventBroadcaster(private val context: Context) {

    private fun send(intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    private fun jobIntent(action: String, type: String, id: Int?): Intent {
        val intent = Intent(action).putExtra("type", type)
        if (id != null) {
            intent.putExtra("id", id)
        }
        return intent
    }

    fun sendUploadStarted(type: String, id: Int?) {
        send(jobIntent("uploadQueueStarted", type, id))
    }

    fun sendUploadFinished(type: String, id: Int?, data: String) {
        send(jobIntent("uploadQueueFinished", type, id).putExtra("data", data))
    }

    fun sendUploadError(type: String, id: Int?, error: String) {
        send(jobIntent("uploadQueueError", type, id).putExtra("error", error))
    }

    fun sendServiceExit(reason: String) {
        send(Intent("uploadQueueServiceExit").putExtra("reason", reason))
    }
}
