package com.evtevan.navigation.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.evtevan.navigation.api.incoming.FavoriteUploadResponse;
import com.evtevan.navigation.api.incoming.LoginResponse;
import com.evtevan.navigation.api.incoming.RegistrationResponse;
import com.evtevan.navigation.api.incoming.RouteResponse;
import com.evtevan.navigation.api.incoming.TrackResponse;
import com.evtevan.navigation.api.incoming.TrackUploadResponse;
import com.evtevan.navigation.api.incoming.UserStatusResponse;
import com.evtevan.navigation.api.outgoing.EmailMessage;
import com.evtevan.navigation.api.outgoing.FavoriteUpdateMessage;
import com.evtevan.navigation.api.outgoing.FavoriteUploadMessage;
import com.evtevan.navigation.api.outgoing.MomentUploadMessage;
import com.evtevan.navigation.api.outgoing.NavigationSessionMessage;
import com.evtevan.navigation.api.outgoing.PurchaseMessage;
import com.evtevan.navigation.api.outgoing.PutRouteMessage;
import com.evtevan.navigation.api.outgoing.RegisterMessage;
import com.evtevan.navigation.api.outgoing.TrackUploadMessage;
import com.evtevan.navigation.objects.Event;
import com.evtevan.navigation.objects.Favorite;
import com.evtevan.navigation.objects.RouteAvoidSettings;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.objects.RouteServer;
import com.evtevan.navigation.objects.RouteSettings;
import com.evtevan.navigation.objects.SessionLog;
import com.evtevan.navigation.objects.TrackServer;
import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.objects.Waypoint;
import com.evtevan.navigation.objects.WaypointColor;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.ExpiryChecker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.web.client.HttpClientErrorException;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubserver.NavAppApiServer;

/**
 * The app's API client, built as the app builds it, against the stand-in server: what it sends is
 * stored and read back, the token is checked, and the licence stays closed.
 */
@RunWith(RobolectricTestRunner.class)
public class NavAppApiTest {

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("navappapi.baseurl", NavAppApiServer.start());
    }

    @AfterClass
    public static void stopServer() {
        NavAppApiServer.stop();
        System.clearProperty("navappapi.baseurl");
    }

    /** Registers a new user and stores its token where the app keeps it, as registration does. */
    private static RouteApi loggedInClient() {
        Context context = RuntimeEnvironment.getApplication();
        RouteApi api = new RouteApiClient(context);
        RegistrationResponse registration = api.register(new RegisterMessage("Tester",
                UUID.randomUUID() + "@example.org", "secret", "en", "NL", false));
        assertEquals("success", registration.getStatus());
        new UserPreferences(context).getToken().put(registration.getToken());
        return new RouteApiClient(context);
    }

    @Test
    public void usersRegisterLogInAndGetNoLicence() {
        Context context = RuntimeEnvironment.getApplication();
        RouteApi api = new RouteApiClient(context);
        String email = UUID.randomUUID() + "@example.org";

        assertEquals("success", api.validateEmail(new EmailMessage(email)).getStatus());
        RegistrationResponse registration = api.register(new RegisterMessage("Tester", email, "secret", "en", "NL", true));
        assertEquals("success", registration.getStatus());
        assertEquals(0, registration.getNavStatus());
        assertFalse(ExpiryChecker.isExpired(registration.getNavStatus(), registration.getLicenseEndDate(),
                System.currentTimeMillis(), registration.isLicenseRecurring()));

        // A taken address is answered with HTTP 400, which the registration screen reads as rejected
        try {
            api.validateEmail(new EmailMessage(email));
            fail("a registered address was accepted again");
        } catch (HttpClientErrorException e) {
            assertEquals(400, e.getStatusCode().value());
        }

        LoginResponse login = api.login(email, "secret", "gcm-id");
        assertEquals("success", login.getStatus());
        assertEquals(registration.getToken(), login.getToken());
        assertEquals("failed", api.login(email, "wrong", "").getStatus());
        assertEquals("success", api.forgotPassword(new EmailMessage(email)).getStatus());

        new UserPreferences(context).getToken().put(login.getToken());
        UserStatusResponse status = new RouteApiClient(context).getUserStatus();
        assertEquals("success", status.getStatus());
        assertEquals(registration.getID(), status.getUserID());
        assertFalse(ExpiryChecker.isExpired(status.getNavStatus(), status.getEnding(),
                System.currentTimeMillis(), status.isRecurring()));
        assertEquals("failed", new RouteApiClient(context).purchase(new PurchaseMessage("mra_nav_3year", "token", "{}")).getStatus());
        assertEquals("success", new RouteApiClient(context).getSupport().getStatus());
    }

    @Test
    public void wrongTokenIsRefused() {
        loggedInClient();
        Context context = RuntimeEnvironment.getApplication();
        new UserPreferences(context).getToken().put("not-a-token");
        RouteApi api = new RouteApiClient(context);

        UserStatusResponse status = api.getUserStatus();
        assertEquals("failed", status.getStatus());
        assertEquals("http401", status.getError());
        assertEquals("failed", api.getRoutes().getStatus());
    }

    @Test
    public void routesAreStoredReadAndDeleted() {
        RouteApi api = loggedInClient();

        RouteLocal route = new RouteLocal();
        route.setName("Coast");
        route.setLastUpdated(1600000000L);
        route.setCreatedOn(1500000000L);
        route.setDistance(12.5);
        RouteAvoidSettings avoid = new RouteAvoidSettings();
        avoid.setAvoidTollroads(true);
        avoid.setAvoidHighways(false);
        avoid.setAvoidFerries(true);
        avoid.setAvoidDirtRoads(false);
        avoid.setAvoidTunnels(false);
        RouteSettings prefs = new RouteSettings();
        prefs.setAvoid(avoid);
        route.setPrefs(prefs);
        Waypoint second = waypoint("Beach", 2, 52.1, 4.3);
        Waypoint first = waypoint("Dunes", 1, 52.0, 4.2);

        int id = api.putRoute(new PutRouteMessage(route, Arrays.asList(second, first))).route;

        List<RouteServer> routes = api.getRoutes().getRoutes();
        assertEquals(1, routes.size());
        RouteServer listed = routes.get(0);
        assertEquals("Coast", listed.getName());
        assertEquals(Long.valueOf(1600000000L), listed.getLastUpdated());
        assertTrue(listed.getPrefs().getAvoid().getAvoidTollroads());
        assertTrue(listed.getPrefs().getAvoid().getAvoidFerries());
        assertFalse(listed.getPrefs().getAvoid().getAvoidHighways());

        RouteResponse full = api.getRoute(id);
        assertEquals("success", full.getStatus());
        assertEquals("Dunes", full.getWaypoints().get(0).getName());
        assertEquals(WaypointColor.RED, full.getWaypoints().get(1).getColor());
        assertTrue(full.getPointsOfInterest().isEmpty());
        assertFalse(full.getEncodedPath().isEmpty());

        assertEquals("success", api.deleteRoute(id).getStatus());
        assertTrue(api.getRoutes().getRoutes().isEmpty());
    }

    private static Waypoint waypoint(String name, int order, double lat, double lng) {
        Waypoint waypoint = new Waypoint();
        waypoint.setName(name);
        waypoint.setOrder(order);
        waypoint.setLatitude(lat);
        waypoint.setLongitude(lng);
        waypoint.setColor(WaypointColor.RED);
        return waypoint;
    }

    @Test
    public void favoritesAreAddedUpdatedAndDeleted() {
        RouteApi api = loggedInClient();

        FavoriteUploadResponse added = api.uploadFavorite(new FavoriteUploadMessage("Home", 52.3, 4.9, 1500000000L, 1500000000L));
        int id = added.getFavorite().getServerID();
        assertEquals("success", api.updateFavorite(new FavoriteUpdateMessage(id, "Work", 52.4, 4.8, 1600000000L)).getStatus());

        List<Favorite> favorites = api.getFavorites().getFavorites();
        assertEquals(1, favorites.size());
        assertEquals("Work", favorites.get(0).getName());
        assertEquals(52.4, favorites.get(0).getLatitude(), 0);
        assertEquals(Long.valueOf(1500000000L), favorites.get(0).getDateCreated());
        assertEquals(Long.valueOf(1600000000L), favorites.get(0).getLastUpdated());

        assertEquals("success", api.deleteFavorite(id).getStatus());
        assertTrue(api.getFavorites().getFavorites().isEmpty());
    }

    @Test
    public void tracksAreStoredAndMomentsAndSessionsAccepted() throws Exception {
        RouteApi api = loggedInClient();

        Trackpoint start = trackpoint(true, 52.0, 1600000000L);
        Trackpoint next = trackpoint(false, 52.01, 1600000060L);
        next.setDistance(1112.0);
        TrackUploadResponse uploaded = api.uploadTrack(new TrackUploadMessage("Ride", -1,
                Arrays.asList(start, next), 2, 1, 1, 1600000000L, 1600000100L));
        assertEquals("success", uploaded.getStatus());
        assertEquals(1600000100L, (long) APIDateDeserializer.deserializeSimple(uploaded.getUpdated()));
        int id = uploaded.getServerTrackID();

        assertEquals("Ride", api.getTrackList().getTracks().get(0).getName());
        TrackResponse full = api.getTrack(id);
        TrackServer track = full.getTrack();
        assertEquals(2, track.getTrackpoints().size());
        Trackpoint read = track.getTrackpoints().get(1).toTrackpoint();
        assertFalse(read.isStart());
        assertEquals(52.01, read.getLatitude(), 0);
        assertEquals(Long.valueOf(1600000060L), read.getDateCreated());
        assertNull(read.getAltitude());

        assertEquals("success", api.uploadMoment(new MomentUploadMessage(id, "View", "iVBORw0KGgo=",
                1600000030L, "A view", 52.005, 4.5)).getStatus());
        assertNotEquals("success", api.uploadMoment(new MomentUploadMessage(id + 1000, "View", "iVBORw0KGgo=",
                1600000030L, "A view", 52.005, 4.5)).getStatus());

        SessionLog log = new SessionLog();
        log.setRouteID(-1);
        log.setStartedOn(1600000000L);
        assertEquals("success", api.uploadNavigationSession(new NavigationSessionMessage(log, "bG9n")).getStatus());

        assertEquals("success", api.deleteTrack(id).getStatus());
        assertTrue(api.getTrackList().getTracks().isEmpty());
    }

    private static Trackpoint trackpoint(boolean start, double lat, long time) {
        Trackpoint point = new Trackpoint();
        point.setStart(start);
        point.setLatitude(lat);
        point.setLongitude(4.5);
        point.setSpeed(5.0);
        point.setDateCreated(time);
        return point;
    }

    @Test
    public void eventsComeWithTheirRoutes() {
        RouteApi api = loggedInClient();

        List<Event> events = api.getEvents().getEvents();
        assertFalse(events.isEmpty());
        Event event = events.get(0);
        assertTrue(event.getStartDate() < event.getEndDate());

        List<RouteServer> routes = api.getTrackRoutes(event.getServerID()).getRoutes();
        assertFalse(routes.isEmpty());
        assertEquals(event.getServerID(), routes.get(0).getServerEventID());
        assertFalse(api.getRoute(routes.get(0).getServerID()).getWaypoints().isEmpty());
    }
}
