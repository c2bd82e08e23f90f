/*
 * Runs queued upload jobs on the IntentService worker thread. It first checks for a connection and
 * that no navigation or tracking session is active, then reads every job from JobQueue and runs
 * track uploads before the rest. After the jobs, it uploads session logs when the network is
 * unmetered or expensive uploads were allowed. Each job goes through runUploadJob, which
 * broadcasts start, finish or error through UploadEventBroadcaster and removes the job from the
 * queue on success or when its local record is missing. A companion flag makes a run that starts
 * while another is marked active return at once; the early exits and the normal end clear it.
 */
package com.evtevan.navigation.upload

import android.app.IntentService
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.ConnectivityManagerCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evtevan.navigation.QueueActivity_
import com.evtevan.navigation.R
import com.evtevan.navigation.api.RouteApi
import com.evtevan.navigation.api.RouteApiClient
import com.evtevan.navigation.ian.SessionPreferences
import com.evtevan.navigation.objects.SessionLog
import com.evtevan.navigation.preferences.SettingsPreferences
import com.evtevan.navigation.preferences.TrackSessionPreferences
import com.evtevan.navigation.preferences.UserPreferences
import com.evtevan.navigation.util.RouteDatabase
import com.evtevan.navigation.util.SharedRouteDatabase
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info
import org.springframework.web.client.ResourceAccessException
import java.io.File

class JobService: IntentService("JobService"), AnkoLogger {
    /**
     * Resolved on first use, once the service has a context; both network properties below read
     * from it.
     */
    val connectivityManager: ConnectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    val settings: SettingsPreferences by lazy { SettingsPreferences(this) }

    private val user: UserPreferences by lazy { UserPreferences(this) }

    val trackSessionPreference_: TrackSessionPreferences by lazy { TrackSessionPreferences(this) }

    val navSessionPreference_: SessionPreferences by lazy { SessionPreferences(this) }

    val database: RouteDatabase by lazy { SharedRouteDatabase.getInstance(this) }

    val api: RouteApi by lazy { RouteApiClient(this) }

    val nfManager: NotificationManagerCompat by lazy { NotificationManagerCompat.from(applicationContext) }

    private val jobStatusReporter = UploadEventBroadcaster(this)

    val jobdatabase: JobQueue by lazy { JobQueue(this) }

    /**
     * A getter, so it is read anew on each access and reflects the network at the moment of the
     * check rather than at service start.
     */
    private val isActiveNetworkMetered: Boolean
        get() = ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager)

    private val isNetworkConnected: Boolean
        get() = connectivityManager.activeNetworkInfo?.isConnected ?: false

    /**
     * Any Throwable from doJob, including a NumberFormatException from a non-numeric job.data, is
     * caught here, so a failing job does not stop the loop in onHandleIntent, and a failed job
     * stays queued for the next run.
     */
    private fun runUploadJob(jobType: String, job: Job, doJob: () -> Unit) {
        try {
            jobStatusReporter.sendUploadStarted(jobType, job.id)
            doJob()

            // Job succeeded, remove it from the job queue
            jobdatabase.removeJob(job)
            jobStatusReporter.sendUploadFinished(jobType, job.id, job.data)
        }
        catch(ex: Throwable) {
            jobStatusReporter.sendUploadError(jobType, job.id, ex.toString())

            // Log all unhandled exceptions
            error(ex.toString())

            // Drop jobs whose local object is missing
            if (ex.toString().contains("Local DB null")) {
                jobdatabase.removeJob(job)
            }

            // Report to Crashlytics, except resource access errors and tracks that were not uploaded
            if (ex !is ResourceAccessException &&
                !(ex is RuntimeException && ex.toString().contains("track not uploaded"))) {
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        }
    }

    /**
     * Deletes the files of uploaded session logs older than a week
     */
    private fun deleteUploadedLogs(logs: List<SessionLog>) {
        // Logs not yet uploaded and files that cannot be read are skipped; a file last changed
        // eight days ago has lastModified below now minus seven days, so it is deleted.
        for (log in logs) {
            if (!log.isUploaded)
                continue

            val file = File(log.filename)
            if (!file.canRead()) {
                continue
            }

            val weekInMillis = DateUtils.WEEK_IN_MILLIS
            if (file.lastModified() < System.currentTimeMillis() - weekInMillis) {
                file.delete()
            }
        }
    }

    private val errorNotification: Notification
        get() {
            // Built anew on each access; tapping it opens QueueActivity_.
            val redirectIntent = QueueActivity_.intent(this).get()

            val builder = NotificationCompat.Builder(this, "com.evtevan.navigation.notification.channel.other.accountsync")
            builder.setContentTitle(getString(R.string.uploadservice_error_title))
            builder.setContentText(getString(R.string.uploadservice_error_storage))
            builder.setSmallIcon(R.drawable.ic_notification) // tray icon
            builder.setColor(ContextCompat.getColor(this, R.color.colorNotification))
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            builder.setCategory("err")

            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
            // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent with request code 0,
            // and FLAG_IMMUTABLE keeps its intent from being altered by the receiver.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, redirectIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            return builder.build()
        }

    override fun onHandleIntent(intent: Intent?) {
        info("JobService running = $isRunning")
        // An intent arriving while a run is marked active returns without any broadcast or work.
        if (isRunning) return
        isRunning = true

        info("JobService started")

        if (!isNetworkConnected) {
            info("JobService killed due to no available network connection to upload")
            isRunning = false
            jobStatusReporter.sendServiceExit("network")
            return
        }

        // Don't upload if we're tracking or navigating
        if (navSessionPreference_.getNavigating().get()) {
            info("JobService killed due to navigating")
            isRunning = false
            jobStatusReporter.sendServiceExit("navigating")
            return
        }

        if (trackSessionPreference_.getTrackId().exists()) {
            info("JobService killed due to tracking")
            isRunning = false
            jobStatusReporter.sendServiceExit("tracking")
            return
        }

        val jobs = jobdatabase.getJobs()
        // Sort tracks first
        val tracks = jobs.filter { it.type == "UploadTrack" }
        val others = jobs.filter { it.type != "UploadTrack" }
        val sorted = tracks.toMutableList()
        sorted.addAll(others)

        info("Job list: $sorted")

        for(job in sorted) {
            info("Processing job $job")

            // A type with no branch here is skipped without any broadcast and is not removed from
            // the queue.
            when(job.type) {
                "UploadRoute" -> {
                    runUploadJob("route", job) {
                        val pkRoute = Integer.valueOf(job.data)
                        val localRoute = database.getRouteById(pkRoute)
                        RouteUploader.uploadRoute(this, localRoute)
                    }
                }

                "UploadFavorite" -> {
                    runUploadJob("favorite", job) {
                        val pkFavorite = Integer.valueOf(job.data)
                        val localFavorite = database.getFavoriteById(pkFavorite)
                        FavoriteUploader.uploadFavorite(this, localFavorite)
                    }
                }

                "UploadTrack" -> {
                    runUploadJob("track", job) {
                        val pkTrack = Integer.valueOf(job.data)
                        val localTrack = database.getTrackById(pkTrack)
                        uploadTrack(this, localTrack)
                    }
                }

                "UploadMoment" -> {
                    runUploadJob("moment", job) {
                        // Without storage permission, show an error notification instead of uploading
                        val writePermission = ContextCompat.checkSelfPermission(this@JobService, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        if (writePermission != PackageManager.PERMISSION_GRANTED) {
                            // notificationId is fixed, so repeated failures update one
                            // notification, and the cancel below clears it once permission is
                            // granted.
                            nfManager.notify(notificationId, errorNotification)
                            throw IllegalStateException("Storage permission not granted")
                        }
                        nfManager.cancel(notificationId)

                        val pkMoment = Integer.valueOf(job.data)
                        val localMoment = database.getMomentById(pkMoment)
                        MomentUploader.uploadMoment(this, localMoment)
                    }
                }
            }
        }

        // Skip session logs on metered networks, unless expensive uploads are allowed
        if (!isActiveNetworkMetered || settings.getHereLoggingExpensiveUploads().get()) {
            // Upload session logs
            val logsToUpload = database.unuploadedSessionLogs
            for (log in logsToUpload) {
                uploadSessionLog(this@JobService, log)
            }

            // All logs are passed, so logs uploaded in this pass are included, though their files
            // go only once older than a week.
            val allLogs = database.getAllSessionLogs()
            deleteUploadedLogs(allLogs)

            // Reset after one pass, so allowing expensive uploads covers a single run on a metered
            // network.
            settings.getHereLoggingExpensiveUploads().put(false)
        }

        // Stored as a decimal string of epoch milliseconds, written after every run that reaches
        // this point, whether or not any job succeeded.
        settings.getLastUploadServiceDone().put(System.currentTimeMillis().toString())

        jobStatusReporter.sendServiceExit("finished")

        info("JobService finished")
        // Cleared only after the finished broadcast, so a later intent starts a fresh run.
        isRunning = false
    }

    companion object {
        /**
         * Companion state, so it is shared by every instance of the service in the process and
         * survives a new instance being created.
         */
        private var isRunning = false

        private val notificationId = 50
    }
}
