/*
 * Opens the settings screen with a licence status and ending stored first, then clicks its rows
 * and reads back the preferences and the recorded intents. The debug screen is built on its own.
 * Its two switches write settings preferences as soon as they are checked, and pausing then
 * stopping it starts the upload service.
 */
package com.evtevan.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.upload.JobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen as the hub's menu starts it, and the debug screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Settings is reached from the hub only, so a licence (as a status check stores it) is there. */
    private static SettingsActivity_ openSettings(Application app, int status) {
        // The licence is stored before the activity is built. The ending is a fixed epoch-seconds
        // string, the same form the hub tests store.
        UserPreferences user = new UserPreferences(app);
        user.getStatus().put(status);
        user.getEnding().put("1900000000");
        SettingsActivity_ activity = Robolectric.buildActivity(SettingsActivity_.class, SettingsActivity_.intent(app).get()).setup().get();
        // Runs the work posted during setup before any row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aChosenDistanceUnitIsStoredAndShown() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity_ activity = openSettings(app, 2);

        // Clicking the row opens a choice dialog, which the shadow then returns as the latest
        // dialog.
        activity.findViewById(R.id.distanceUnit).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView builds a real row for position 1 to pass as the clicked view. Choosing position
        // 1 stores unit 1 and shows miles.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, (int) new SettingsPreferences(app).getDistanceUnit().get());
        // The open screen's value line is updated too, not only the stored preference.
        assertEquals(app.getString(R.string.unit_miles), ((TextView) activity.findViewById(R.id.distanceUnitValue)).getText().toString());
    }

    @Test
    public void theSubscriptionRowOpensTheUpgradeForATrialAndTheDebugScreenOnALongPress() {
        Application app = RuntimeEnvironment.getApplication();
        // Status 1 is the trial case this test is named for.
        SettingsActivity_ activity = openSettings(app, 1);

        activity.findViewById(R.id.status).performClick();
        assertEquals(UpgradeActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A long press on the same row opens the debug screen instead. Each getNextStartedActivity
        // call consumes one recorded start.
        activity.findViewById(R.id.status).performLongClick();
        assertEquals(DebugActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDebugSwitchesStoreTheirSettingsAndLeavingStartsTheUploads() {
        Application app = RuntimeEnvironment.getApplication();
        // Built from its own builder intent, without going through the settings screen.
        ActivityController<DebugActivity_> controller = Robolectric.buildActivity(DebugActivity_.class,
                DebugActivity_.createBuilder(app).get()).setup();
        DebugActivity_ debug = controller.get();
        // No logs are waiting, so the status text begins with a count of 0.
        assertTrue(((TextView) debug.findViewById(R.id.logStatusText)).getText().toString().startsWith("Logs not uploaded: 0"));

        ((SwitchCompat) debug.findViewById(R.id.debugSwitch)).setChecked(true);
        ((SwitchCompat) debug.findViewById(R.id.autoUploadSwitch)).setChecked(true);
        // The preferences are read right after the switches are checked, with no save step in
        // between.
        SettingsPreferences settings = new SettingsPreferences(app);
        assertTrue(settings.getHereLoggingEnabled().get());
        // Expensive uploads stay off even with both switches on.
        assertFalse(settings.getHereLoggingExpensiveUploads().get());
        assertTrue(settings.getQueueDebug().get());

        // Pausing and then stopping plays out leaving the screen. The upload service start is
        // recorded on the application shadow.
        controller.pause().stop();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(JobService.class.getName(), service.getComponent().getClassName());
    }
}
