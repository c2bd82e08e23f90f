/*
 * Fills the upload queue with one track job and two jobs for the same moment, then opens the queue
 * screen. It checks what the screen lists, how it reacts to the upload service's local broadcasts,
 * and what it shows once the queue is empty. Progress is read from the row objects the activity
 * keeps, and the broadcasts name a job by its type and id extras. After the jobs are removed, the
 * test reloads the screen by hand.
 */
package com.evtevan.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtevan.navigation.objects.Moment;
import com.evtevan.navigation.objects.TrackLocal;
import com.evtevan.navigation.upload.Job;
import com.evtevan.navigation.upload.JobQueue;
import com.evtevan.navigation.upload.JobService;
import com.evtevan.navigation.util.RouteDatabase;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueueActivityTest {

    @Test
    public void queuedJobsAreListedTracksFirstAndFollowTheUploadBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        RouteDatabase database = SharedRouteDatabase.getInstance(app);
        TrackLocal track = new TrackLocal();
        track.setName("Ride");
        track.setMode(1);
        int trackId = database.addTrack(track);
        Moment moment = new Moment();
        moment.setTrackID(trackId);
        moment.setName("View");
        int momentId = database.addMoment(moment);
        JobQueue queue = new JobQueue(app);
        // The moment gets two queued jobs, yet the screen later lists only two rows in all. The
        // track row comes first even though its job was queued last.
        queue.addJob(new Job(null, "UploadMoment", String.valueOf(momentId)));
        queue.addJob(new Job(null, "UploadMoment", String.valueOf(momentId)));
        queue.addJob(new Job(null, "UploadTrack", String.valueOf(trackId)));

        QueueActivity activity = Robolectric.buildActivity(QueueActivity_.class).setup().get();

        // Opening the screen starts the upload service
        assertEquals(JobService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(2, activity.listView.getAdapter().getCount());
        // The first row object is kept so its progress can be checked after the broadcasts.
        UploadQueueItem first = (UploadQueueItem) activity.listView.getAdapter().getItem(0);
        assertEquals("track", first.kind);
        assertEquals("moment", ((UploadQueueItem) activity.listView.getAdapter().getItem(1)).kind);

        // JobService reports the queued job's id
        List<Job> jobs = queue.getJobs();
        // Takes index 1 of the queue's own list, which the next assertion confirms is the track
        // job.
        Job trackJob = jobs.get(1);
        assertEquals("UploadTrack", trackJob.getType());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("uploadQueueStarted")
                .putExtra("type", "track").putExtra("id", trackJob.getId()));
        // LocalBroadcastManager.sendBroadcast delivers through a handler on the main looper, so
        // the receiver only runs once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The started broadcast for the track job moves the track row to progress 1.
        assertEquals(1, first.progress);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("uploadQueueError")
                .putExtra("type", "moment").putExtra("id", jobs.get(0).getId()).putExtra("error", "track not uploaded"));
        shadowOf(Looper.getMainLooper()).idle();
        // The error broadcast for the moment job sets the second row to progress 3.
        assertEquals(3, activity.items.get(1).progress);

        // A finished job leaves the queue, and the list follows on the next reload
        queue.removeJob(trackJob);
        // After both removals the queue is empty, as the last assertion checks, so removing by
        // type and moment id leaves no moment job behind.
        queue.removeJob("UploadMoment", momentId);
        // The list does not follow the queue by itself here. Reloading is what swaps the list for
        // the empty view.
        activity.reloadQueue(false);
        assertEquals(View.GONE, activity.listView.getVisibility());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertTrue(queue.getJobs().isEmpty());
    }
}
