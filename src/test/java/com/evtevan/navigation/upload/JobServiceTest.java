/*
 * Queues upload jobs the way the app queues them and runs JobService's onHandleIntent
 * synchronously. Afterwards each test checks the local records, the server's copy and what is left
 * in the queue. Every test is backed by a class-wide server and a login through AppTestState, and
 * a separate RouteApiClient reads the server's view back. A job names its type and the local
 * record ID as a string. The tests expect finished jobs to leave the queue, failed jobs to stay,
 * jobs without a record to be dropped, and track jobs to run before moment jobs whatever the queue
 * order. Native graphics mode lets the moment test encode a real PNG.
 */
package com.evtevan.navigation.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.evtevan.navigation.AppTestState;
import com.evtevan.navigation.api.RouteApi;
import com.evtevan.navigation.api.RouteApiClient;
import com.evtevan.navigation.api.outgoing.FavoriteUploadMessage;
import com.evtevan.navigation.objects.Favorite;
import com.evtevan.navigation.objects.FavoriteLocal;
import com.evtevan.navigation.objects.Moment;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.objects.SessionLog;
import com.evtevan.navigation.objects.TrackLocal;
import com.evtevan.navigation.objects.TrackServer;
import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.objects.Waypoint;
import com.evtevan.navigation.objects.WaypointColor;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.RouteDatabase;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Collections;
import java.util.List;

/**
 * Each upload job queued as the app queues it, run by JobService against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobServiceTest {

    private Application app;
    private RouteDatabase database;
    private JobQueue queue;
    /**
     * Built after the login step, so its reads go to the server with the session already in place.
     */
    private RouteApi api;

    @ClassRule
    public static final ExternalResource server = AppTestState.server();

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        // Records are added and read back through this shared instance, the same one the
        // assertions inspect after the service has run.
        database = SharedRouteDatabase.getInstance(app);
        queue = new JobQueue(app);
        AppTestState.logIn(app);
        api = new RouteApiClient(app);
    }

    private void runJobService() {
        // Calling onHandleIntent directly runs the whole queue on the test thread, so every job
        // has been processed by the time this returns.
        Robolectric.setupService(JobService.class).onHandleIntent(new Intent(app, JobService.class));
    }

    @Test
    public void routeJobPutsTheRouteWithItsWaypoints() {
        RouteLocal route = new RouteLocal();
        route.setName("Coast");
        route.setLastUpdated(1600000000L);
        route.setCreatedOn(1500000000L);
        // routeSettings(true) produces preferences whose avoid-highways flag the last assertion
        // expects to find on the server.
        route.setPrefs(AppTestState.routeSettings(true));
        int id = (int) database.addRoute(route);
        Waypoint waypoint = new Waypoint();
        waypoint.setRouteID(id);
        waypoint.setName("Beach");
        waypoint.setLatitude(52.1);
        waypoint.setLongitude(4.3);
        waypoint.setColor(WaypointColor.GREEN);
        database.addWaypoint(waypoint);
        // The job carries the local route ID as a string; addRoute returns a long, narrowed above
        // to int.
        queue.addJob(new Job(null, "UploadRoute", String.valueOf(id)));

        runJobService();

        assertTrue(queue.getJobs().isEmpty());
        // A successful upload writes the server's ID back onto the local route.
        Integer serverId = database.getRouteById(id).getServerID();
        assertNotNull(serverId);
        assertEquals("Beach", api.getRoute(serverId).getWaypoints().get(0).getName());
        assertTrue(api.getRoutes().getRoutes().get(0).getPrefs().getAvoid().getAvoidHighways());
    }

    @Test
    public void favoriteJobAddsANewFavoriteAndKeepsItsServerId() {
        FavoriteLocal favorite = new FavoriteLocal();
        favorite.setName("Home");
        favorite.setLatitude(52.3);
        favorite.setLongitude(4.9);
        favorite.setDateCreated(1500000000L);
        favorite.setLastUpdated(1500000000L);
        favorite.setStatus(Favorite.Status.NEW);
        int id = database.addFavorite(favorite);
        queue.addJob(new Job(null, "UploadFavorite", String.valueOf(id)));

        runJobService();

        FavoriteLocal stored = database.getFavoriteById(id);
        // After upload a NEW favorite is marked NORMAL and keeps the server ID, which must match
        // the server's only favorite.
        assertEquals(Favorite.Status.NORMAL, stored.getStatus());
        List<Favorite> onServer = api.getFavorites().getFavorites();
        assertEquals(1, onServer.size());
        assertEquals(onServer.get(0).getServerID(), stored.getServerID());
        assertTrue(queue.getJobs().isEmpty());
    }

    @Test
    public void favoriteJobUpdatesAChangedFavoriteOnTheServer() {
        // The favorite is created on the server first. The local copy then points at that server
        // ID with CHANGED status, so the job updates it instead of adding a second one.
        int serverId = api.uploadFavorite(new FavoriteUploadMessage("Home", 52.3, 4.9, 1500000000L, 1500000000L))
                .getFavorite().getServerID();
        FavoriteLocal favorite = new FavoriteLocal();
        favorite.setServerID(serverId);
        favorite.setName("Work");
        favorite.setLatitude(52.4);
        favorite.setLongitude(4.8);
        favorite.setDateCreated(1500000000L);
        favorite.setLastUpdated(1600000000L);
        favorite.setStatus(Favorite.Status.CHANGED);
        int id = database.addFavorite(favorite);
        queue.addJob(new Job(null, "UploadFavorite", String.valueOf(id)));

        runJobService();

        assertEquals(Favorite.Status.NORMAL, database.getFavoriteById(id).getStatus());
        List<Favorite> onServer = api.getFavorites().getFavorites();
        assertEquals(1, onServer.size());
        // Still one favorite on the server, now under the new name, so the change replaced it in
        // place.
        assertEquals("Work", onServer.get(0).getName());
        assertTrue(queue.getJobs().isEmpty());
    }

    /**
     * The moment's job is queued first, but tracks run first, so the moment finds its track on
     * the server.
     */
    @Test
    public void trackJobRunsBeforeItsMomentJob() throws Exception {
        // A moment upload waits for the storage permission, as the last-but-one test shows, so it
        // is granted here.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TrackLocal track = new TrackLocal();
        track.setName("Ride");
        track.setMode(1);
        track.setCreatedOn(1600000000L);
        track.setLastUpdated(1600000100L);
        int trackId = database.addTrack(track);
        // Two points, the first flagged as start: i=0 gives latitude 52.0 at 1600000000, and i=1
        // gives 52.01 sixty seconds later.
        for (int i = 0; i < 2; i++) {
            Trackpoint point = new Trackpoint();
            point.setTrackID(trackId);
            point.setStart(i == 0);
            point.setLatitude(52.0 + i * 0.01);
            point.setLongitude(4.5);
            point.setDateCreated(1600000000L + i * 60);
            database.addTrackpoint(point);
        }

        // A 40 by 30 PNG is written to the app's files directory, and the moment points at it by
        // absolute path.
        File image = new File(app.getFilesDir(), "moment.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Moment moment = new Moment();
        moment.setTrackID(trackId);
        moment.setName("View");
        moment.setFile(image.getAbsolutePath());
        // The moment is dated thirty seconds into the track, between its two points.
        moment.setCreatedOn(1600000030L);
        int momentId = database.addMoment(moment);

        // The moment's job goes in ahead of the track's, so its success depends on the service
        // running tracks first.
        queue.addJob(new Job(null, "UploadMoment", String.valueOf(momentId)));
        queue.addJob(new Job(null, "UploadTrack", String.valueOf(trackId)));

        runJobService();

        assertTrue(queue.getJobs().isEmpty());
        TrackLocal stored = database.getTrackById(trackId);
        assertTrue(stored.isUploaded());
        TrackServer onServer = api.getTrack(stored.getServerID()).getTrack();
        // Both track points reached the server, and the moment is marked uploaded as well.
        assertEquals(2, onServer.getTrackpoints().size());
        assertTrue(database.getMomentById(momentId).isUploaded());
    }

    @Test
    public void failedJobStaysAndJobWithoutRecordIsDropped() {
        TrackLocal track = new TrackLocal();
        track.setName("Ride");
        track.setMode(1);
        int trackId = database.addTrack(track);
        Trackpoint point = new Trackpoint();
        point.setTrackID(trackId);
        point.setLatitude(52.0);
        point.setDateCreated(1600000000L);
        database.addTrackpoint(point);
        queue.addJob(new Job(null, "UploadTrack", String.valueOf(trackId)));
        // No route has this ID, so the expectation is that the job is dropped rather than kept.
        queue.addJob(new Job(null, "UploadRoute", "99999"));
        // An unusable token makes the track upload fail, so its job must survive the run.
        new UserPreferences(app).getToken().put("not-a-token");

        runJobService();

        List<Job> left = queue.getJobs();
        assertEquals(1, left.size());
        assertEquals("UploadTrack", left.get(0).getType());
        // The track still has server ID 0, meaning it never got one.
        assertEquals(0, database.getTrackById(trackId).getServerID());
    }

    @Test
    public void momentJobWaitsForTheStoragePermission() {
        // The storage permission is not granted in this test, so the moment job is expected to
        // stay queued.
        queue.addJob(new Job(null, "UploadMoment", "1"));

        runJobService();

        assertEquals(1, queue.getJobs().size());
    }

    @Test
    public void sessionLogIsUploadedWhenExpensiveUploadsAreAllowed() throws Exception {
        File file = new File(app.getFilesDir(), "session.log");
        try (FileWriter writer = new FileWriter(file)) {
            // The log file has two lines. It is stored by absolute path in the session log record
            // that follows.
            writer.write("started\nfinished\n");
        }
        SessionLog log = new SessionLog();
        log.setFilename(file.getAbsolutePath());
        log.setRouteID(-1);
        log.setStartedOn(1600000000L);
        int id = (int) database.addSessionLog(log);
        SettingsPreferences settings = new SettingsPreferences(app);
        // Session logs are only uploaded once this setting allows expensive uploads.
        settings.getHereLoggingExpensiveUploads().put(true);

        runJobService();

        SessionLog stored = null;
        // Scans all logs to find the one added here by its ID.
        for (SessionLog l : database.getAllSessionLogs())
            if (l.getID() == id)
                stored = l;
        assertTrue(stored.isUploaded());
        assertTrue(database.getUnuploadedSessionLogs().isEmpty());
        assertEquals(Collections.emptyList(), queue.getJobs());
        // The stored last-done time must be a positive number string, meaning the run recorded its
        // completion.
        assertTrue(Long.parseLong(settings.getLastUploadServiceDone().get()) > 0);
    }
}
