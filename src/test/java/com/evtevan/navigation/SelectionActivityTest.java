/*
 * Opens the hub with location and storage permissions granted and a licence written into the user
 * preferences. It then checks where the tiles and menu lead, how the status bar shows the
 * remaining licence time, and what a server status check does. The first two tests run offline.
 * The third registers a user against the stub server, which the class rule runs for the whole
 * class, and waits until the hub finishes after its status check. The screens opened are read from
 * the activity shadow's recorded intents, one per call.
 */
package com.evtevan.navigation;

import static com.evtevan.navigation.AppTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evtevan.navigation.editor.activity.RouteListActivity;
import com.evtevan.navigation.events.EventsActivity;
import com.evtevan.navigation.ian.offline.InstalledMapsActivity_;
import com.evtevan.navigation.preferences.UserPreferences;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.TimeUnit;

/**
 * The hub, started as login and onboarding start it. A valid licence is put into the user
 * preferences here, as a successful status check would leave them; the app itself grants none.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionActivityTest {

    /**
     * Starts the stub API server once for the class and points the app's base URL property at it.
     * After the last test the server is stopped and the property cleared.
     */
    @ClassRule
    public static final ExternalResource server = AppTestState.server();

    private static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted through the shadow application before any hub is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    private static void storeLicence(Context context, int status, double daysLeft, boolean recurring) {
        UserPreferences user = new UserPreferences(context);
        user.getStatus().put(status);
        // The ending is stored as a string of epoch seconds: the current time in seconds plus
        // daysLeft days. For example, 12.5 days adds 1,080,000 s, and the cast drops any fraction
        // of a second.
        user.getEnding().put(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + (long) (daysLeft * TimeUnit.DAYS.toSeconds(1))));
        user.getRecurring().put(recurring);
    }

    private static void goOffline(Context context) {
        // With no active network info the hub sees itself as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static SelectionActivity_ openHub(Context context) {
        // Built from SelectionActivity.createIntent, then idled so that work posted during setup
        // has run before the checks.
        SelectionActivity_ hub = Robolectric.buildActivity(SelectionActivity_.class, SelectionActivity.createIntent(context)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return hub;
    }

    private static String nextScreen(Activity activity) {
        // Returns the class of the next recorded start and consumes it, so each call sees the
        // following start. It throws a NullPointerException if nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theHubOpensTheScreensItLists() {
        Application app = app();
        storeLicence(app, 2, 400, false);
        goOffline(app);
        SelectionActivity_ hub = openHub(app);

        // tiles and screens are parallel arrays: the tile at each index must start the screen at
        // the same index.
        int[] tiles = {R.id.menuBtnStart, R.id.menuBtnEditor, R.id.menuBtnHistory, R.id.menuBtnEvents, R.id.menuBtnMaps};
        Class<?>[] screens = {RoutesActivity_.class, RouteListActivity.class, HistoryActivity_.class, EventsActivity.class, InstalledMapsActivity_.class};
        for (int i = 0; i < tiles.length; i++) {
            hub.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), nextScreen(hub));
        }
        // Menu items are passed to the handler as fake items rather than tapped.
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(SettingsActivity_.class.getName(), nextScreen(hub));
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.queue));
        assertEquals(QueueActivity_.class.getName(), nextScreen(hub));
        // Even with status 2 and 400 days left, clicking the status bar leads to the upgrade
        // screen.
        hub.findViewById(R.id.statusbar).performClick();
        assertEquals(UpgradeActivity_.class.getName(), nextScreen(hub));
    }

    @Test
    public void theStatusBarCountsDownTheLicence() {
        Application app = app();
        goOffline(app);
        // A trial with 45 days left shows 2 months, the upgrade bar and the badge.
        storeLicence(app, 1, 45, false);
        SelectionActivity_ hub = openHub(app);
        assertEquals("2", ((TextView) hub.findViewById(R.id.statusbarDigitTwo)).getText().toString());
        assertEquals(View.GONE, hub.findViewById(R.id.statusbarDigitOne).getVisibility());
        assertEquals(app.getString(R.string.status_unit_months), ((TextView) hub.findViewById(R.id.statusbarUnit)).getText().toString());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.statusbar).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.statusbarIAP).getVisibility());

        // A recurring subscription with 12.5 days left rounds down, shows two digits and no prompt.
        storeLicence(app, 2, 12.5, true);
        // A new hub is built so that it reads the licence just stored.
        hub = openHub(app);
        assertEquals("1", ((TextView) hub.findViewById(R.id.statusbarDigitOne)).getText().toString());
        assertEquals("2", ((TextView) hub.findViewById(R.id.statusbarDigitTwo)).getText().toString());
        // The type line names the licence as recurring.
        assertEquals(app.getString(R.string.status_recurring), ((TextView) hub.findViewById(R.id.statusbarType)).getText().toString());
        // For this recurring licence the status bar is hidden, unlike the trial case above.
        assertEquals(View.GONE, hub.findViewById(R.id.statusbar).getVisibility());
    }

    @Test
    public void theServersStatusWithoutLicenceSendsTheHubToTheUpgradeScreen() {
        // This test does not call goOffline, so the hub can check the status with the stub server.
        Application app = app();
        // Registers a new user on the stub server and stores its token, so the status check is
        // made as that user.
        AppTestState.logIn(app);
        // The stored licence is valid, so any change must come from the server's answer.
        storeLicence(app, 2, 400, false);

        SelectionActivity_ hub = openHub(app);
        // The check runs off the main thread, so the looper is stepped until the hub finishes.
        waitFor(hub::isFinishing);

        assertEquals(UpgradeActivity_.class.getName(), nextScreen(hub));
        // The server's answer replaced the stored status 2 with 0.
        assertEquals(0, (int) new UserPreferences(app).getStatus().get());
    }
}
