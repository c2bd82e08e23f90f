/*
 * Opens the map screen for one stored track of two points and checks the summary it shows. It also
 * checks that the stats tab starts the statistics screen with the track's id. A second test logs
 * in against the stub server, then queues and runs an upload of the open track through the real
 * JobService. It waits for the share button and checks that the shared link carries the server id
 * the upload stored. The class rule keeps the stub server running for the whole class.
 */
package com.evtevan.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evtevan.navigation.objects.TrackLocal;
import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.util.RouteDatabase;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.upload.Job;
import com.evtevan.navigation.upload.JobQueue;
import com.evtevan.navigation.upload.JobService;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One recorded track on the map, opened the way the hub's "track completed" snackbar opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackViewMapTest {

    /**
     * Starts the stub API server for the class and points the app at it.
     */
    @ClassRule
    public static final ExternalResource server = AppTestState.server();

    /**
     * These points carry no altitude or speed, and the longitude is fixed, so only latitude sets
     * the distance.
     */
    private static void addPoint(RouteDatabase database, int trackId, double latitude, long seconds, boolean start) {
        Trackpoint point = new Trackpoint();
        point.setTrackID(trackId);
        point.setLatitude(latitude);
        point.setLongitude(4.0);
        point.setDateCreated(seconds);
        point.setStart(start);
        database.addTrackpoint(point);
    }

    private static TrackLocal storeTrack(RouteDatabase database) {
        TrackLocal track = new TrackLocal();
        track.setName("Coast ride");
        track.setCreatedOn(1600000000L);
        track.setLastUpdated(1600000000L);
        track.setMode(0);
        // The id returned by addTrack is written back into the object, so callers read it with
        // getLocalID.
        track.setLocalID(database.addTrack(track));
        // 0.09 degree of latitude is 10.0 km in 3725 s.
        addPoint(database, track.getLocalID(), 52.00, 1600000000L, true);
        addPoint(database, track.getLocalID(), 52.09, 1600003725L, false);
        return track;
    }

    private static TrackViewMapActivity_ openTrack(Application app, int trackId) {
        // Both permissions are granted before the map screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The track id goes in through the screen's own intent builder.
        Intent intent = TrackViewMapActivity_.createIntentBuilder(app).withTrackId(trackId).get();
        TrackViewMapActivity_ activity = Robolectric.buildActivity(TrackViewMapActivity_.class, intent).setup().get();
        // Idles the main looper so that work posted during setup has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aStoredTrackShowsItsDistanceAndDurationAndOpensItsStatistics() {
        Application app = RuntimeEnvironment.getApplication();
        int trackId = storeTrack(SharedRouteDatabase.getInstance(app)).getLocalID();

        TrackViewMapActivity_ activity = openTrack(app, trackId);

        assertEquals("10 km", ((TextView) activity.findViewById(R.id.trackDistanceValue)).getText().toString());
        // 3725 s is 1 h 2 min 5 s, shown as 1:02:05.
        assertEquals("1:02:05", ((TextView) activity.findViewById(R.id.trackTimeValue)).getText().toString());
        assertEquals("Coast ride", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detailsLayout).getVisibility());
        // The loading indicator is gone once the track is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.mapLoader).getVisibility());
        // Not uploaded yet, so there is nothing to share.
        assertEquals(View.GONE, activity.findViewById(R.id.shareFAB).getVisibility());

        activity.findViewById(R.id.bottomsheetTabStats).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatisticsActivity_.class.getName(), started.getComponent().getClassName());
        // The track id travels as the int extra trackID; the default of -1 would mean the extra is
        // missing.
        assertEquals(trackId, started.getIntExtra("trackID", -1));
    }

    @Test
    public void aFinishedUploadOfTheTrackOffersItsShareLink() {
        Application app = RuntimeEnvironment.getApplication();
        RouteDatabase database = SharedRouteDatabase.getInstance(app);
        // An extra track is stored first, so the opened track is not the first one in the
        // database.
        storeTrack(database);
        TrackLocal track = storeTrack(database);
        TrackViewMapActivity_ activity = openTrack(app, track.getLocalID());
        // Registers a user on the stub server and stores its token before the upload runs.
        AppTestState.logIn(app);
        // Finished tracks are shared publicly.
        new SettingsPreferences(app).getSharingFinishedTracks().put(0);

        // The upload job (its id differs from the track's) runs while the map is open.
        new JobQueue(app).addJob(new Job(null, "UploadTrack", String.valueOf(track.getLocalID())));
        // Robolectric does not run started services by itself, so the service is built and given a
        // start command here to run with the queued job.
        Robolectric.buildService(JobService.class, new Intent(app, JobService.class)).create().startCommand(0, 1);

        // The upload finishes off the main thread, so the looper is stepped until the open screen
        // shows the share button.
        AppTestState.waitFor(() -> activity.findViewById(R.id.shareFAB).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.shareFAB).performClick();
        // The share button starts a chooser, and the actual send intent is wrapped inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The server id is read back from the database, where the upload stored it for this track.
        int serverId = database.getTrackById(track.getLocalID()).getServerID();
        // The shared text must end with the track's public share path for that server id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/social/track/" + serverId + "?mode=share"));
    }
}
