/*
 * Drives the onboarding screens under Robolectric, with a class-wide server rule behind them. The
 * covered paths are the launch screen for a user who is already logged in, login, and the two-step
 * registration. Each test resets the app's singletons and builds a fresh UserPreferences over the
 * same Application, then reads from it whatever the activities stored. Accounts are registered
 * straight through RouteApiClient under a random address, so tests that share the one server never
 * reuse an address. Network-backed actions finish asynchronously, so the tests poll with waitFor
 * for the next started activity or a showing dialog before they assert.
 */
package com.evtevan.navigation.onboarding;

import static com.evtevan.navigation.AppTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evtevan.navigation.AppTestState;
import com.evtevan.navigation.R;
import com.evtevan.navigation.SelectionActivity_;
import com.evtevan.navigation.api.RouteApiClient;
import com.evtevan.navigation.api.incoming.RegistrationResponse;
import com.evtevan.navigation.api.outgoing.RegisterMessage;
import com.evtevan.navigation.ian.NavigationActivity_;
import com.evtevan.navigation.preferences.UserPreferences;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The way in after the intro slides (AppStartTest pages through them): login and the two
 * registration steps, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private Application app;
    /**
     * Tests seed the logged-in state through this and afterwards check the token, user ID and
     * status that the activities wrote.
     */
    private UserPreferences user;

    /**
     * As a ClassRule, the resource is set up once before the first test and torn down after the
     * last, so every test talks to the same server.
     */
    @ClassRule
    public static final ExternalResource server = AppTestState.server();

    @Before
    public void setUp() {
        // Runs before anything else touches the app, so instances cached by one test are not
        // carried into the next.
        AppTestState.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        user = new UserPreferences(app);
    }

    /**
     * A new UUID on each call gives every test its own address, so registering never hits one
     * already taken on the shared server.
     */
    private static String email() {
        return UUID.randomUUID() + "@example.org";
    }

    /**
     * Registers through the API client without the UI, using the same password the login tests
     * type. The returned response supplies the token and ID that the login test expects to find
     * stored.
     */
    private RegistrationResponse register(String email) {
        return new RouteApiClient(app).register(new RegisterMessage("Tester", email, "secret12", "en", "NL", false));
    }

    /**
     * Peeking waits without consuming the intent. The following get then returns that same intent
     * and removes it from the shadow's queue.
     */
    private static Intent waitForNextActivity(final Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The screens an activity started, by class name. */
    private static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue and
        // stops at the first null.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        // Sorting makes the comparison independent of start order. By full class name, the
        // SelectionActivity_ in the base package sorts before NavigationActivity_ in the ian
        // package, because uppercase S precedes lowercase i.
        Collections.sort(names);
        return names;
    }

    /**
     * Throws if no dialog has been shown, so callers first wait until the latest dialog is
     * showing. The text comes from the platform message view that AlertDialog fills.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Storing a user ID is what marks the user as logged in. The continueTo extra carries the
     * shortcut name. setup() runs create, start and resume, so the launch decision has been made
     * by the time this returns.
     */
    private OnboardingActivity_ startLoggedIn(String shortcut) {
        user.getUserId().put(7);
        Intent intent = OnboardingActivity_.newIntentBuilder(app).get().putExtra("continueTo", shortcut);
        return Robolectric.buildActivity(OnboardingActivity_.class, intent).setup().get();
    }

    /** A logged-in user passes the slides; a launcher shortcut is followed only with a valid licence. */
    @Test
    public void loggedInUserGoesOnAndTheShortcutNeedsALicence() {
        user.getStatus().put(1);
        // Ending is stored as a string of epoch seconds. Now plus 86400 puts it one day ahead.
        // Together with status 1, this is what the test treats as a valid licence.
        user.getEnding().put(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + 86400));
        OnboardingActivity_ licensed = startLoggedIn("freedrive");
        assertTrue(licensed.isFinishing());
        // With the licence, both the hub and the navigation screen for the shortcut are started.
        assertEquals(Arrays.asList(SelectionActivity_.class.getName(), NavigationActivity_.class.getName()), started(licensed));

        // Only the status changes and the ending stays one day ahead, so the different outcome
        // comes from the status alone.
        user.getStatus().put(0);
        OnboardingActivity_ unlicensed = startLoggedIn("freedrive");
        assertEquals(Collections.singletonList(SelectionActivity_.class.getName()), started(unlicensed));
    }

    /**
     * Returns right after the click without waiting, because the login request completes later and
     * each caller waits for its own outcome.
     */
    private LoginActivity_ logIn(String email, String password) {
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class,
                LoginActivity_.newIntentBuilder(app).get()).setup().get();
        activity.emailInput.setText(email);
        activity.passwordInput.setText(password);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void loginStoresTheSessionAndOpensTheHub() {
        String email = email();
        RegistrationResponse account = register(email);

        LoginActivity_ activity = logIn(email, "secret12");

        // Login runs asynchronously, so the test waits for the started activity before it checks
        // the stored session.
        Intent next = waitForNextActivity(activity);
        assertEquals(SelectionActivity_.class.getName(), next.getComponent().getClassName());
        // The stored token and user ID must equal those in the registration response for the same
        // account.
        assertEquals(account.getToken(), user.getToken().get());
        assertEquals(account.getID(), (int) user.getUserId().get());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheCredentialsDialogAndStoresNothing() {
        String email = email();
        register(email);

        LoginActivity_ activity = logIn(email, "wrong-password");

        // Waiting for both the dialog and the hidden progress layout ensures the request has
        // finished, not just that the dialog has appeared.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && activity.progressLayout.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.dialog_body_error_inlog_failed_wrong_credentials), dialogMessage());
        // A failed login leaves no user ID behind and opens no further screen.
        assertFalse(user.getUserId().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void invalidInputIsMarkedAndNotSent() {
        // Neither value passes validation: the address has no valid form and the password is
        // empty.
        LoginActivity_ activity = logIn("not-an-address", "");

        assertNotNull(activity.emailLayout.getError());
        assertNotNull(activity.passwordLayout.getError());
        // The progress layout never appears, which shows the request was not sent.
        assertEquals(View.GONE, activity.progressLayout.getVisibility());
    }

    /**
     * Both email fields get the same address and the terms are accepted, so only the address check
     * and the password length can stop the first step. Returns without waiting for the check.
     */
    private RegistrationDetailsActivity_ fillEmailStep(String email, String password) {
        RegistrationDetailsActivity_ activity = Robolectric.buildActivity(RegistrationDetailsActivity_.class,
                RegistrationDetailsActivity_.newIntentBuilder(app).get()).setup().get();
        activity.emailInput.setText(email);
        activity.repeatEmailInput.setText(email);
        activity.passwordInput.setText(password);
        activity.termsCheckBox.setChecked(true);
        activity.findViewById(R.id.startEmailCheck).performClick();
        return activity;
    }

    @Test
    public void registrationChecksTheEmailThenRegistersAndStartsTheTrialIntro() {
        String email = email();
        RegistrationDetailsActivity_ activity = fillEmailStep(email, "secret12");
        // A passing email check swaps the steps, showing the details step and hiding the email
        // step.
        waitFor(() -> activity.detailsStep.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.emailStep.getVisibility());

        activity.nameInput.setText("Tester");
        activity.findViewById(R.id.startRegistration).performClick();

        Intent next = waitForNextActivity(activity);
        assertEquals(RegistrationTrialActivity_.class.getName(), next.getComponent().getClassName());
        // Logging in with the same credentials proves the account was really created on the
        // server.
        assertEquals("success", new RouteApiClient(app).login(email, "secret12", "").getStatus());
        assertTrue(user.getUserId().exists());
        // The server stand-in grants no trial
        assertEquals(0, (int) user.getStatus().get());
    }

    @Test
    public void registeredEmailIsRefusedAtTheFirstStep() {
        String email = email();
        // Registering the address beforehand is what makes the email check refuse it.
        register(email);

        RegistrationDetailsActivity_ activity = fillEmailStep(email, "secret12");

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && activity.progressLayout.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.register_error_email), dialogMessage());
        // After the refusal the form stays on the email step.
        assertEquals(View.VISIBLE, activity.emailStep.getVisibility());
    }

    @Test
    public void anUnreachableServerAtTheEmailStepShowsAnError() {
        // The current base URL is saved so the finally block can restore it for the tests that
        // follow.
        String url = System.getProperty("navappapi.baseurl");
        // Points the client at a local port where the test expects nothing to answer.
        System.setProperty("navappapi.baseurl", "http://127.0.0.1:1/navappapi");
        try {
            RegistrationDetailsActivity_ activity = fillEmailStep(email(), "secret12");

            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // A connection failure produces the general error, not the taken-email message.
            assertEquals(app.getString(R.string.register_error_general), dialogMessage());
            assertEquals(View.GONE, activity.progressLayout.getVisibility());
        } finally {
            System.setProperty("navappapi.baseurl", url);
        }
    }

    @Test
    public void shortPasswordIsMarkedWithoutAskingTheServer() {
        // This password has seven characters, one fewer than the eight-character password the
        // other tests pass. The error is asserted with no waiting, so it comes from local
        // validation without a server round trip.
        RegistrationDetailsActivity_ activity = fillEmailStep(email(), "seven77");

        assertEquals(app.getString(R.string.register_validate_password_length), activity.passwordLayout.getError().toString());
        assertEquals(View.VISIBLE, activity.emailStep.getVisibility());
    }
}
