/*
 * Drives the upgrade screen and the thank-you screen under Robolectric, against the server rule
 * the whole class shares. Each test writes a licence status, and for some an ending, into
 * UserPreferences before the activity is built, because the screen reads them during setup.
 * openUpgrade then drains the main looper, so work the screen posted has run before anything is
 * checked. The purchase test checks that a cancelled flow leaves the stored status and the button
 * text unchanged. The sync test checks that the server's answer overwrites the stored status and
 * ending, and the last test that the thank-you button returns to the hub and finishes.
 */
package com.evtevan.navigation;

import static com.evtevan.navigation.AppTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evtevan.navigation.preferences.UserPreferences;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The upgrade screen as the hub starts it, with the billing stand-in (which sells nothing) and the
 * server stand-in (which grants no licence).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    @ClassRule
    public static final ExternalResource server = AppTestState.server();

    /**
     * Builds the activity from the intent UpgradeActivity.createIntent gives the app and runs it
     * through setup (create, start, resume). It then idles the main looper so work posted during
     * start-up has run before the caller asserts.
     */
    private static UpgradeActivity_ openUpgrade(Application app) {
        UpgradeActivity_ activity = Robolectric.buildActivity(UpgradeActivity_.class, UpgradeActivity.createIntent(app)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads the shown text of a view by id; the cast fails if that id is not a TextView.
     */
    private static String text(UpgradeActivity_ activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theUnpaidStateIsShownAndItsPurchaseEndsWithNoLicence() {
        Application app = RuntimeEnvironment.getApplication();
        // What the server leaves after login: no licence, no end date.
        new UserPreferences(app).getStatus().put(0);
        UpgradeActivity_ activity = openUpgrade(app);

        assertEquals(app.getString(R.string.upgrade_trial_title), text(activity, R.id.infoTitle));
        // With status 0 and no ending, the info text gets the trial status name and a dash where
        // the end date would go.
        assertEquals(app.getString(R.string.upgrade_default_text, app.getString(R.string.status_type_trial), "-"), text(activity, R.id.infoText));
        assertTrue(text(activity, R.id.purchaseText).startsWith("Buy for "));
        assertFalse(activity.isSubscriptionActive());

        activity.findViewById(R.id.purchaseButton).performClick();
        // Idling again lets the answer of the billing flow reach the screen before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        // The store stand-in answers the flow with a cancel: no offline dialog, no error, no thanks.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(text(activity, R.id.purchaseText).startsWith("Buy for "));
        assertTrue(activity.isIdle());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Status 0 is still stored, so the cancelled flow wrote nothing back to the preferences.
        assertEquals(0, (int) new UserPreferences(app).getStatus().get());
        assertFalse(activity.isSubscriptionActive());
    }

    @Test
    public void anEndedTrialIsShownAsForced() {
        Application app = RuntimeEnvironment.getApplication();
        UserPreferences user = new UserPreferences(app);
        // Status 1 with an ending set is the case the screen shows with the forced title and a
        // visible purchase wrapper.
        user.getStatus().put(1);
        user.getEnding().put("1600000000");
        UpgradeActivity_ activity = openUpgrade(app);

        assertEquals(app.getString(R.string.upgrade_forced_title), text(activity, R.id.infoTitle));
        assertTrue(text(activity, R.id.infoText).contains(app.getString(R.string.upgrade_forced_text_bold)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchaseWrapper).getVisibility());
    }

    @Test
    public void aSyncWithTheServerStoresItsStatusAndGrantsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        AppTestState.logIn(app);
        UserPreferences user = new UserPreferences(app);
        user.getStatus().put(1);
        user.getEnding().put("1600000000");
        UpgradeActivity_ activity = openUpgrade(app);

        // Selecting the sync item is done directly, without the toolbar. The toast only appears
        // once the server's answer has been handled, so the test waits for it instead of idling
        // once.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.upgradeForceSync));
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.upgrade_thankyou_toast), ShadowToast.getTextOfLatestToast());
        // The server's answer replaces the status 1 and ending written above: status goes to 0 and
        // the ending is emptied.
        assertEquals(0, (int) user.getStatus().get());
        assertEquals("", user.getEnding().get());
        assertTrue(activity.isIdle());
        assertFalse(activity.isSubscriptionActive());
    }

    @Test
    public void theThankYouScreenLeadsBackToTheHub() {
        Application app = RuntimeEnvironment.getApplication();
        ThankYouActivity_ thanks = Robolectric.buildActivity(ThankYouActivity_.class, ThankYouActivity_.intent(app).get()).setup().get();

        assertEquals(app.getString(R.string.upgrade_thankyou_title), ((TextView) thanks.findViewById(R.id.trialTitle)).getText().toString());
        // The main menu button must start SelectionActivity_ and finish this screen, so that back
        // does not return to it.
        thanks.findViewById(R.id.mainmenu).performClick();
        assertEquals(SelectionActivity_.class.getName(), shadowOf(thanks).getNextStartedActivity().getComponent().getClassName());
        assertTrue(thanks.isFinishing());
    }
}
