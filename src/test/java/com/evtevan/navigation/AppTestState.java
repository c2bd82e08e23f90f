package com.evtevan.navigation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evtevan.navigation.api.ApiClient;
import com.evtevan.navigation.api.RouteApiClient;
import com.evtevan.navigation.api.outgoing.RegisterMessage;
import com.evtevan.navigation.objects.RouteAvoidSettings;
import com.evtevan.navigation.objects.RouteSettings;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.ConnectivityHelper;
import com.evtevan.navigation.util.LocationSourceFactory;
import com.evtevan.navigation.util.SharedRouteDatabase;
import com.here.android.mpa.odml.MapLoader;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import stubserver.NavAppApiServer;

/**
 * Test support for screens that reach the app's process-wide singletons and run work on background
 * threads. Robolectric keeps static fields between tests while each test gets a new application,
 * so the singletons are dropped before a test and built again for its application.
 */
public final class AppTestState {

    private AppTestState() {
    }

    public static void resetSingletons() {
        for (Class<?> type : new Class<?>[]{ApiClient.class, SharedRouteDatabase.class, ConnectivityHelper.class,
                LocationSourceFactory.class, MapLoader.class}) {
            try {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The server stand-in for a test class, with the app's API client pointed at it:
     * {@code @ClassRule public static final ExternalResource server = AppTestState.server();}
     */
    public static ExternalResource server() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                System.setProperty("navappapi.baseurl", NavAppApiServer.start());
            }

            @Override
            protected void after() {
                NavAppApiServer.stop();
                System.clearProperty("navappapi.baseurl");
            }
        };
    }

    /** Registers a new user on the server and stores its token where the app keeps it, as registration does. */
    public static void logIn(Context context) {
        String token = new RouteApiClient(context).register(new RegisterMessage("Tester",
                UUID.randomUUID() + "@example.org", "secret", "en", "NL", false)).getToken();
        new UserPreferences(context).getToken().put(token);
    }

    /** Settings for a stored route: every avoid flag off, but highways when asked. */
    public static RouteSettings routeSettings(boolean avoidHighways) {
        RouteAvoidSettings avoid = new RouteAvoidSettings();
        avoid.setAvoidHighways(avoidHighways);
        avoid.setAvoidTollroads(false);
        avoid.setAvoidFerries(false);
        avoid.setAvoidDirtRoads(false);
        avoid.setAvoidTunnels(false);
        RouteSettings prefs = new RouteSettings();
        prefs.setAvoid(avoid);
        return prefs;
    }

    /**
     * Runs the main looper (and its clock) in small steps while background tasks run, until the
     * condition holds; fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not reached");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
