/*
 * Tests the navigation screen under Robolectric, with a granted set of location permissions and a
 * simulated GPS provider. Each test writes state first, such as a licence, routes, tracks or
 * session flags, then builds NavigationActivity_ from an intent and checks what follows: routing
 * and guidance, track recording into the database, queuing a track upload, or being sent to
 * another screen. The static instance fields of the app and map singletons are cleared before and
 * after each test, so no controller or database handle carries over between tests. Fixes are
 * pushed through the shadow LocationManager, and the main looper is idled to deliver them.
 */
package com.evtevan.navigation.ian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.evtevan.navigation.AppTestState.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evtevan.navigation.AppTestState;
import com.evtevan.navigation.ian.controllers.navigation.RouteWaypointsNavigationMethod;
import com.evtevan.navigation.ian.track.NavigationController;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.objects.Waypoint;
import com.evtevan.navigation.objects.WaypointColor;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.RouteDatabase;

import com.evtevan.navigation.UpgradeActivity_;
import com.evtevan.navigation.TrackingService_;
import com.evtevan.navigation.ian.controllers.navigation.FreeRideNavigationMethod;
import com.evtevan.navigation.ian.track.TrackController;
import com.evtevan.navigation.ian.track.TrackControllerSingleton;
import com.evtevan.navigation.objects.TrackLocal;
import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.TrackSessionPreferences;
import com.evtevan.navigation.upload.Job;
import com.evtevan.navigation.upload.JobQueue;
import com.evtevan.navigation.util.ConnectivityHelper;
import com.evtevan.navigation.util.LocationSourceFactory;
import com.evtevan.navigation.util.SharedRouteDatabase;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.guidance.NavigationManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    private Application app;

    /** A fresh process: the app's and the map engine's singletons go. */
    @After
    public void dropSingletons() throws Exception {
        // Each listed class must declare a static field named instance, otherwise getDeclaredField
        // throws NoSuchFieldException and the test fails; setting it to null makes the next access
        // build a new object.
        for (Class<?> type : new Class<?>[] {TrackControllerSingleton.class, SharedRouteDatabase.class,
                LocationSourceFactory.class, ConnectivityHelper.class, PositioningManager.class, NavigationManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing here as well as after each test means the first test also starts fresh, even if
        // another test class left instances behind.
        dropSingletons();
        // The permissions are granted up front so the screen never stops to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A starting fix at 52.37, 4.89 with 5 m accuracy is available before any screen asks for
        // a location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(52.37, 4.89, 5));
    }

    /** A GPS fix taken now. */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Both timestamps are taken from the current clocks; Android treats a Location without a
        // time, elapsed realtime and accuracy as incomplete.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The state a successful user status check leaves: a trial ending tomorrow. */
    static void storeValidLicence(Context context) {
        UserPreferences user = new UserPreferences(context);
        // The ending value is the current time in seconds plus 86400, one day. For example,
        // 1,700,000,000 s now is stored as the string "1700086400".
        user.getStatus().put(1);
        user.getEnding().put(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + 86400));
        user.getRecurring().put(false);
    }

    /**
     * Stores a route with three waypoints, ordered 1 to 3, and returns its database id.
     */
    private int storeRoute() {
        RouteDatabase database = new RouteDatabase(app);
        RouteLocal route = new RouteLocal();
        route.setName("Coast");
        route.setPrefs(AppTestState.routeSettings(false));
        // addRoute returns the new row id as a long, which is narrowed to the int that the
        // navigation method takes.
        int id = (int) database.addRoute(route);
        for (int order = 1; order <= 3; order++) {
            Waypoint waypoint = new Waypoint();
            waypoint.setRouteID(id);
            waypoint.setOrder(order);
            waypoint.setName("wp" + order);
            // Dividing by 10.0 keeps the division in floating point, so the waypoints sit at 52.1,
            // 52.2 and 52.3; integer division would put all three at 52.0.
            waypoint.setLatitude(52.0 + order / 10.0);
            waypoint.setLongitude(4.5);
            waypoint.setColor(WaypointColor.RED);
            database.addWaypoint(waypoint);
        }
        return id;
    }

    @Test
    public void routeMethodIsRoutedAndGuidanceStarts() throws Exception {
        storeValidLicence(app);
        int routeId = storeRoute();
        Intent intent = NavigationActivity_.createBuilder(app)
                .withMethod(new RouteWaypointsNavigationMethod("Coast", routeId, Route.Mode.DRIVE)).get();
        ActivityController<NavigationActivity_> controller = Robolectric.buildActivity(NavigationActivity_.class, intent).setup();
        NavigationActivity activity = controller.get();

        // Routing runs in the background, so the test waits until a traveled route exists and the
        // route manager reports it is no longer busy.
        waitFor(() -> activity.routeManager.getTraveledRoute() != null && !activity.routeManager.isBusy());
        assertNotNull(activity.routeManager.getPlannedRoute());
        assertEquals(android.view.View.VISIBLE, activity.navigateButton.getVisibility());

        activity.navigateButton.performClick();
        // Guidance starts asynchronously after the click; the controller must reach STARTED before
        // its mode and the session flag are checked.
        waitFor(() -> activity.navigationController.getState() == NavigationController.ControllerState.STARTED);
        assertEquals(NavigationController.NavigationMode.NAVIGATING, activity.navigationController.getMode());
        assertTrue(new SessionPreferences(app).getNavigating().get());
        // The guidance notification is handed to the app and its foreground service is started.
        assertNotNull(((com.evtevan.navigation.application.EvteVanApplication) app).getNotification());
        boolean serviceStarted = false;
        // Drains every recorded service start until getNextStartedService returns null, OR-ing in
        // whether any of them was NavigationService_, because other services may have been started
        // first.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            serviceStarted |= started.getComponent().getClassName().equals(NavigationService_.class.getName());
        }
        assertTrue(serviceStarted);

        // Driving along the route: the panel shows the next step, its distance falls, the times
        // and the speed show, and the notification's distance falls too.
        List<GeoCoordinate> line = activity.routeManager.getTraveledRoute().getRoute().getRouteGeometry();
        // Points 1 and 3 of the route geometry are used, so the computed route must have at least
        // four points.
        drive(line.get(1));
        // The distance and the notification title are captured here so they can be compared after
        // the next, farther fix.
        String distance = activity.infoText.getText().toString();
        CharSequence title = notificationTitle();
        assertFalse(activity.navigationLabel.getText().toString().isEmpty());
        assertFalse(activity.progressText.getText().toString().isEmpty());
        assertFalse(activity.feedbackText.getText().toString().isEmpty());
        assertFalse(activity.arrivalLabel.getText().toString().isEmpty());
        // drive sets a speed of 14 m/s, and 14 × 3.6 = 50.4, which the panel is expected to show
        // as 50.
        assertEquals("50", activity.speedText.getText().toString());
        assertEquals(android.view.View.VISIBLE, activity.bottomLayout.getVisibility());
        drive(line.get(3));
        assertTrue(parseKm(activity.infoText.getText()) < parseKm(distance));
        assertTrue(parseKm(notificationTitle()) < parseKm(title));

        // The drawer's Settings row opens the settings.
        activity.findViewById(com.evtevan.navigation.R.id.drawerNavigate).performClick();
        assertEquals(com.evtevan.navigation.SettingsActivity_.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Takes the text before the first space as a number, so "3.2 km" gives 3.2. A first token that
     * is not a plain decimal number throws NumberFormatException.
     */
    private static double parseKm(CharSequence text) {
        return Double.parseDouble(text.toString().split(" ")[0]);
    }

    private void drive(GeoCoordinate at) throws InterruptedException {
        Location location = fix(at.getLatitude(), at.getLongitude(), 5);
        // 14 m/s is the speed behind the "50" asserted after the first drive.
        location.setSpeed(14);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the simulated fix to the location listeners on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The panel updates at most once a second of wall-clock time; the rerun it queued shows it.
        Thread.sleep(1100);
        // idleFor advances Robolectric's clock by one second so that the delayed rerun is
        // executed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private CharSequence notificationTitle() {
        // The distance checked above is read from the notification's EXTRA_TITLE.
        return ((com.evtevan.navigation.application.EvteVanApplication) app).getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE);
    }

    @Test
    public void expiredLicenceOpensTheUpgradeScreen() {
        // No licence is stored in this test, while the navigating flag is set so that the test can
        // check it gets cleared.
        new SessionPreferences(app).getNavigating().put(true);
        Intent intent = NavigationActivity_.createBuilder(app)
                .withMethod(new FreeRideNavigationMethod("Free", Route.Mode.DRIVE)).get();
        // Only create() is called, so the licence check has to happen in onCreate for the redirect
        // to be recorded.
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity_.class, intent).create().get();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(new SessionPreferences(app).getNavigating().get());
    }

    private void clickPositive() {
        // The first idle lets the pending dialog show; the second runs whatever the positive
        // button's handler posts.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freeRideRecordsATrackIntoTheDatabase() throws Exception {
        storeValidLicence(app);
        // A tracking interval of 1 is stored before the screen starts.
        new SettingsPreferences(app).getTrackingInterval().put(1);
        Intent intent = NavigationActivity_.createBuilder(app)
                .withMethod(new FreeRideNavigationMethod("Free", Route.Mode.DRIVE)).get();
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity_.class, intent).setup().get();
        waitFor(() -> activity.navigationController.getState() == NavigationController.ControllerState.STARTED);
        assertEquals(NavigationController.NavigationMode.TRACKING, activity.navigationController.getMode());
        // The first fix the recording sees has no accuracy.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // setAccuracy(0) still marks the fix as having an accuracy, with a value of 0.
        shadowOf(locations).simulateLocation(fix(52.5, 4.5, 0));
        // A one-element array lets the anonymous receiver change the count, because a captured
        // local variable must be effectively final.
        int[] badFixes = {0};
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                badFixes[0]++;
            }
        }, new android.content.IntentFilter("badGPS"));

        // The track button asks for a name and starts recording.
        activity.routeDetailsLayout.performClick();
        // Confirms the name dialog with its positive button, which is what starts the recording.
        clickPositive();
        assertEquals(TrackController.TrackState.TRACKING, activity.trackController.getState());
        int trackId = activity.trackController.getTrackId();
        Intent service;
        // Skips earlier service starts until TrackingService_ appears; if it is never started,
        // getNextStartedService returns null and the loop throws.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(TrackingService_.class.getName()));

        // The recording service is created and given a start command with flags 0 and start id 1,
        // because Robolectric does not run started services on its own.
        ServiceController<TrackingService_> tracking = Robolectric.buildService(TrackingService_.class, service).create().startCommand(0, 1);
        RouteDatabase database = new RouteDatabase(app);
        // The test waits until the bad fix has been reported, so the good fix sent next is known
        // to come after it.
        waitFor(() -> badFixes[0] > 0);
        // Good fixes after the bad one are stored.
        shadowOf(locations).simulateLocation(fix(52.38, 4.91, 5));
        waitFor(() -> database.getTrackpointsByTrackId(trackId).size() > 0);
        new TrackSessionPreferences(app).getPaused().put(true);
        Trackpoint point = database.getTrackpointsByTrackId(trackId).get(0);
        // A tolerance of 1e-6 allows for rounding in how the database stores the coordinates.
        assertEquals(52.38, point.getLatitude(), 1e-6);
        assertEquals(4.91, point.getLongitude(), 1e-6);
        // The track takes the name of the free-ride method, "Free".
        assertEquals("Free", database.getTrackById(trackId).getName());
        // The service is destroyed so that its location updates stop before the test ends.
        tracking.destroy();
    }

    @Test
    public void finishingATrackFromItsNotificationQueuesTheUpload() throws Exception {
        storeValidLicence(app);
        // A free ride recorded earlier: the session says a paused track is open.
        NavigationSession.create(app).saveMethod(new FreeRideNavigationMethod("Free", Route.Mode.DRIVE));
        RouteDatabase database = new RouteDatabase(app);
        TrackLocal track = new TrackLocal();
        track.setName("Evening");
        // Two track points go at 52.0 and 52.01, so the track is not empty when it is finished.
        int trackId = database.addTrack(track);
        for (int i = 0; i < 2; i++) {
            Trackpoint point = new Trackpoint();
            point.setTrackID(trackId);
            point.setLatitude(52.0 + i / 100.0);
            point.setLongitude(4.5);
            database.addTrackpoint(point);
        }
        // Together, the tracking flag, the track id and the paused flag describe an open, paused
        // recording of this track.
        new SessionPreferences(app).getTracking().put(true);
        new TrackSessionPreferences(app).getTrackId().put(trackId);
        new TrackSessionPreferences(app).getPaused().put(true);

        // The intent has no method, only the doneTracking extra, which leads to the finish-track
        // prompt that clickPositive confirms.
        Intent intent = NavigationActivity_.createBuilder(app).get().putExtra("doneTracking", true);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity_.class, intent).setup().get();
        clickPositive();

        List<Job> jobs = new JobQueue(app).getJobs();
        // Exactly one job must be queued: an UploadTrack whose data is the track id as a string.
        assertEquals(1, jobs.size());
        assertEquals("UploadTrack", jobs.get(0).getType());
        assertEquals(String.valueOf(trackId), jobs.get(0).getData());
        // Finishing returns the track controller to NOT_STARTED.
        assertEquals(TrackController.TrackState.NOT_STARTED, activity.trackController.getState());
        // Leaving the free ride offers the finished track for viewing.
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(com.evtevan.navigation.R.string.track_view_now_question), message.getText().toString());
    }

    @Test
    public void aRouteThatIsGoneSendsTheUserBackToTheHub() throws Exception {
        storeValidLicence(app);
        // No route with id 999 exists, because this test stores none.
        Intent intent = NavigationActivity_.createBuilder(app)
                .withMethod(new RouteWaypointsNavigationMethod("Deleted", 999, Route.Mode.DRIVE)).get();
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity_.class, intent).setup().get();

        // The screen finishes asynchronously after failing to load the route, so the test waits
        // for isFinishing.
        waitFor(activity::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(com.evtevan.navigation.SelectionActivity_.class.getName(), next.getComponent().getClassName());
        // The extra must be 5; the default of 0 makes a missing extra fail the check.
        assertEquals(5, next.getIntExtra("comingFromNavigationActivity", 0));
    }
}
