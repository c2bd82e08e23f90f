/*
 * Main hub screen that shows the user's subscription state, toggles offline mode and opens the
 * app's other screens. On each resume it refreshes the user status from the route API, stores the
 * returned id, status, ending timestamp and recurring flag in the user preferences, and redraws
 * the status badge from those stored values in updateStatusViews. Location and storage permissions
 * are requested in requestPermissions; once every one is granted the HERE map engine is
 * initialized. After a clean init, while the screen is still resumed and online, the engine
 * callback starts the voice catalog and map update services. The resumed flag, set in onResume and
 * cleared in onPause, gates that callback, and the offline-mode setting is shared by the switch,
 * the map engine's online state and the status views.
 */
package com.evtevan.navigation;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.evtevan.navigation.api.RouteApi;
import com.evtevan.navigation.api.incoming.SupportResponse;
import com.evtevan.navigation.api.incoming.UserStatusResponse;
import com.evtevan.navigation.application.EvteVanApplication;
import com.evtevan.navigation.editor.activity.RouteListActivity;
import com.evtevan.navigation.events.EventsActivity;
import com.evtevan.navigation.ian.NavigationActivity_;
import com.evtevan.navigation.ian.VoiceCatalogService_;
import com.evtevan.navigation.ian.SessionPreferences;
import com.evtevan.navigation.ian.offline.InstalledMapsActivity_;
import com.evtevan.navigation.ian.offline.MapUpdateCheckService_;
import com.evtevan.navigation.onboarding.LoginActivity_;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.upload.JobService;
import com.evtevan.navigation.util.ExpiryChecker;
import com.evtevan.navigation.util.NetworkUtils;
import com.evtevan.navigation.util.PermissionChecker;
import com.evtevan.navigation.util.RouteDatabase;
import com.evtevan.navigation.util.StartupHelper;
import com.evtevan.navigation.util.browser.ConnectivityMonitor;
import com.evtevan.navigation.util.browser.LaunchCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SelectionActivity extends AppCompatActivity implements ConnectivityMonitor.Listener {

    /**
     * Requested together under request code 20; this order is also the order of the all-granted
     * result that requestPermissions builds when nothing needs asking.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Id of a track whose completion may be announced; 0 means none, and showTrackCompleted then
     * does nothing.
     */
    int trackId;

    /**
     * A nonzero value blocks startNavigation and is shown in its error dialog; 0 means no error.
     */
    int errorCode;

    UserPreferences dataStore;

    SettingsPreferences settings;

    SessionPreferences sessionPreferences;

    RouteDatabase tracks;

    PermissionChecker permissionChecker;

    RouteApi api;

    StartupHelper startupHelper;

    NetworkUtils networkUtils;

    CoordinatorLayout coordinatorLayout;

    LinearLayout progressLayout;

    LinearLayout upgradeLayout;

    LinearLayout statusLayout;

    TextView statusText;

    TextView tensView;

    TextView onesView;

    TextView unitView;

    TextView renewBadge;

    Toolbar toolbar;

    SwitchCompat onlineSwitch;

    /**
     * Kept so the View action can dismiss the indefinite track snackbar before opening the track
     * map.
     */
    Snackbar snackbar;

    /**
     * True between onResume and onPause; the engine init callback reads it so services are not
     * started for a paused screen.
     */
    private boolean resumed = false;

    /**
     * Network error dialog while it is shown; set back to null when its OK button is pressed.
     */
    AlertDialog dialog;

    /**
     * Set when a support-link load starts. A back press or any failure clears it, and loadSupport
     * opens the link only while it is still set, so pressing back during the load cancels opening
     * the browser.
     */
    boolean awaitingSupport = false;

    /**
     * Created in onCreate, bound between onStart and onStop, and its listener cleared in
     * onDestroy.
     */
    private ConnectivityMonitor networkMonitor;

    /**
     * NEW_TASK lets a non-activity context launch this screen, and CLEAR_TOP closes any activities
     * stacked above an existing instance of it.
     */
    public static Intent createIntent(Context context) {
        Intent intent = SelectionActivity_.intent(context).get();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The monitor must exist before onStart binds it, so it is created here together with its
        // listener.
        networkMonitor = new ConnectivityMonitor();
        networkMonitor.setListener(this);
        startupHelper.init(this);
    }

    /**
     * Draws the status views from stored values before attaching the switch listener, so the
     * setChecked call inside updateStatusViews does not run onOnlineToggled during setup.
     */
    void setupViews() {
        toolbar.setLogo(R.drawable.toolbar_logo);
        setSupportActionBar(toolbar);

        updateStatusViews();

        onlineSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onOnlineToggled(buttonView, isChecked));
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
        if (resumed) {
            // The voice catalog service starts only while offline mode is off; the status refresh
            // below runs on every resume either way.
            if (!settings.getOfflineMode().get()) {
                VoiceCatalogService_.createBuilder(this).start();
            }
            // May finish this activity through redirectIfExpired.
            refreshUserStatus();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop keeps the monitor attached only while the screen is
        // visible.
        networkMonitor.bind(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        networkMonitor.unbind(this);
    }

    @Override
    public void onBackPressed() {
        // While a support link is loading, back clears the pending flag and hides the spinner
        // instead of leaving the screen; loadSupport then skips opening the link.
        if (awaitingSupport) {
            awaitingSupport = false;
            hideProgress();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener stops the monitor from calling back into a destroyed activity.
        networkMonitor.setListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings and queue items are handled here; any other id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.settings:
                SettingsActivity_.intent(this).start();
                return true;
            case R.id.queue:
                QueueActivity_.intent(this).start();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void openRoutes() {
        RoutesActivity_.intent(this).start();
    }

    void openRouteEditor() {
        Intent intent = new Intent(this, RouteListActivity.class);
        startActivity(intent);
    }

    void openHistory() {
        HistoryActivity_.intent(this).start();
    }

    void openEvents() {
        Intent intent = new Intent(this, EventsActivity.class);
        startActivity(intent);
    }

    void startSupportLoad() {
        // The spinner is shown and the load marked pending before loadSupport runs; that flag is
        // what lets a back press cancel opening the link.
        progressLayout.setVisibility(View.VISIBLE);
        awaitingSupport = true;
        loadSupport();
    }

    void showSubscriptionInfo() {
        // Recurring users get a dialog with the renewal date, others go to the upgrade screen.
        // Ending is stored as a string of Unix seconds, so it is parsed and multiplied by 1000 for
        // Date, e.g. "86400" becomes 86400000 ms; a value that is not numeric makes Long.parseLong
        // throw.
        if (dataStore.getRecurring().get()) {
            String dateString = getString(R.string.upgrade_renew,
                    DateFormat.getMediumDateFormat(getApplicationContext())
                            .format(new Date(Long.parseLong(dataStore.getEnding().get()) * 1000)));
            new AlertDialog.Builder(this)
                    .setMessage(dateString)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            UpgradeActivity_.createBuilder(this).start();
        }
    }

    void clickOnlineSwitch() {
        // performClick runs the same change listener as a direct tap, so the setting, engine state
        // and views all update.
        onlineSwitch.performClick();
    }

    void openInstalledMaps() {
        InstalledMapsActivity_.builder(this).start();
    }

    void startNavigation() {
        // Navigation opens only when the session records tracking or navigating and errorCode is
        // 0. startActivities puts the routes list beneath the navigation screen, so back from
        // navigation lands on the routes. With a nonzero errorCode a dialog shows the code; if
        // neither case holds nothing happens.
        if ((sessionPreferences.getTracking().get() || sessionPreferences.getNavigating().get())
                && errorCode == 0) {
            Intent[] merged = new Intent[]{
                    RoutesActivity_.intent(this).get(),
                    NavigationActivity_.createBuilder(this).get()
            };
            startActivities(merged);
        } else {
            if (errorCode != 0) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.method_error, String.valueOf(errorCode)))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    void initMapEngine() {
        // Without the permissions the engine is not initialized at all.
        if (permissionChecker.hasPermissions()) {
            // The online flag is set before init so the engine starts in the state the offline
            // switch stores.
            com.here.android.mpa.common.MapEngine.setOnline(!settings.getOfflineMode().get());

            MapEngine.getInstance().init(
                    ((EvteVanApplication) getApplicationContext()).getHereContext(),
                    error -> onEngineInitialized(error));
        }
    }

    /**
     * Runs when engine init completes. Services start only on success, while the screen is still
     * resumed and offline mode is off, so a result arriving after onPause starts nothing.
     */
    private void onEngineInitialized(OnEngineInitListener.Error engineError) {
        if (engineError == OnEngineInitListener.Error.NONE
                && resumed && !settings.getOfflineMode().get()) {
            VoiceCatalogService_.createBuilder(this).start();
            MapUpdateCheckService_.builder(this).start();
        }
    }

    /**
     * Started after each successful status refresh; a startService call for a running service
     * delivers another start request to it rather than creating a second instance.
     */
    void startJobService() {
        Intent intent = new Intent(this, JobService.class);
        startService(intent);
    }

    void showServerError() {
        progressLayout.setVisibility(View.GONE);
        // Skipping the dialog while the activity is finishing avoids showing a window on a screen
        // that is closing.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_communicating_server)
                    .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    void showNetworkError() {
        progressLayout.setVisibility(View.GONE);
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.network_disabled)
                .setMessage(R.string.network_disabled_long)
                .setPositiveButton(R.string.ok, (dialog, which) -> onNetworkDialogDismissed(dialog, which))
                .show();
    }

    void showTrackCompleted() {
        // Needs a nonzero trackId and a stored track with that id; the snackbar stays until its
        // View action is used or it is dismissed.
        if (trackId != 0 && tracks.getTrackById(trackId) != null) {
            String message = getString(R.string.track_completed, tracks.getTrackById(trackId).getName());
            snackbar = Snackbar
                    .make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.view, view -> onTrackSnackbarClicked(view));
            snackbar.show();
        }
    }

    void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * On success the four user fields are stored, the views redrawn and the upload job service
     * started; an http401 error shows the login dialog instead. Every path, including a null
     * response, a thrown exception or no network, ends in redirectIfExpired, so the stored values
     * are checked even offline.
     */
    void refreshUserStatus() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            try {
                UserStatusResponse response = api.getUserStatus();
                if (response != null) {
                    // A null status makes equals throw, which lands in the catch and still runs
                    // the expiry check.
                    if (response.getStatus().equals("success")) {
                        dataStore.getUserId().put(response.getUserID());
                        dataStore.getStatus().put(response.getNavStatus());
                        dataStore.getEnding().put(response.getEnding());
                        dataStore.getRecurring().put(response.isRecurring());
                        updateStatusViews();
                        startJobService();
                    } else if (response.getError() != null
                            && response.getError().equals("http401")) {
                        showLoginExpired();
                    }
                }
                redirectIfExpired();
            } catch (Exception e) {
                redirectIfExpired();
            }

        } else {
            redirectIfExpired();
        }

    }

    /**
     * Passes the stored status, ending string, current time in milliseconds and recurring flag to
     * ExpiryChecker; on the branch taken it opens UpgradeActivity and finishes this screen, so
     * callers should not rely on the activity staying open afterwards.
     */
    void redirectIfExpired() {
        if (!ExpiryChecker.isExpired(dataStore.getStatus().get(),
                dataStore.getEnding().get(),
                System.currentTimeMillis(),
                dataStore.getRecurring().get())) {
            startActivity(UpgradeActivity.createIntent(this));
            finish();
        }
    }

    /**
     * Shows a dialog that sends the user back to login.
     */

    void showLoginExpired() {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.login_check)
                    .setMessage(R.string.login_manually)
                    .setPositiveButton(R.string.ok, (dialog, which) -> onLogoutConfirmed(dialog, which))
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Redraws the offline banner, the switch and the remaining-time badge from stored values.
     * Remaining time is ending seconds minus now in seconds, divided by 86400 into fractional
     * days, then shown as years (ceil of days/365), months (ceil of days/30) or whole days, as one
     * or two digits split across tensView and onesView. For example 400 days gives ceil(1.096) = 2
     * years, and 45 days gives ceil(1.5) = 2 months.
     */
    void updateStatusViews() {
        toolbar.setLogo(R.drawable.toolbar_logo);
        toolbar.setTitle(null);

        statusLayout.setVisibility(settings.getOfflineMode().get() ?
                View.VISIBLE : View.GONE);
        // Checked means offline, matching onOnlineToggled.
        onlineSwitch.setChecked(settings.getOfflineMode().get());
        // With no stored ending there is nothing to count down, so the expiry check runs instead.
        if (dataStore.getEnding().get() != null
                && !dataStore.getEnding().get().equals("")) {
            int statusTextId;
            // Status 1 selects the trial label ahead of the recurring flag.
            if (dataStore.getStatus().get() == 1) {
                statusTextId = R.string.status_trial;
            } else if (dataStore.getRecurring().get()) {
                statusTextId = R.string.status_recurring;
            } else {
                statusTextId = R.string.status_subscription;
            }
            statusText.setText(statusTextId);

            // Both operands are in seconds; the difference turns negative once the ending has
            // passed.
            double secondsLeft = Long.parseLong(dataStore.getEnding().get())
                    - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            double daysLeft = secondsLeft
                    / TimeUnit.DAYS.toSeconds(1);

            if (daysLeft >= 365) {
                int yearsLeft = (int) Math.ceil(daysLeft / 365);
                // Up to 9 uses onesView alone; larger values are split into their first and second
                // characters.
                if (yearsLeft <= 9) {
                    tensView.setVisibility(View.GONE);
                    onesView.setText(String.valueOf(yearsLeft));
                } else {
                    tensView.setVisibility(View.VISIBLE);
                    tensView.setText(String.valueOf(yearsLeft).substring(0, 1));
                    onesView.setText(String.valueOf(yearsLeft).substring(1, 2));
                }
                unitView.setText(yearsLeft == 1 ? R.string.status_unit_year
                        : R.string.status_unit_years);
                // In the year range the upgrade prompt shows only for status 1.
                if (dataStore.getStatus().get() == 1) {
                    upgradeLayout.setVisibility(View.VISIBLE);
                } else {
                    upgradeLayout.setVisibility(View.GONE);
                }
            } else if (daysLeft >= 30) {
                int monthsLeft = (int) Math.ceil(daysLeft / 30);
                if (monthsLeft <= 9) {
                    tensView.setVisibility(View.GONE);
                    onesView.setText(String.valueOf(monthsLeft));
                } else {
                    tensView.setVisibility(View.VISIBLE);
                    tensView.setText(String.valueOf(monthsLeft).substring(0, 1));
                    onesView.setText(String.valueOf(monthsLeft).substring(1, 2));
                }
                unitView.setText(monthsLeft == 1 ? R.string.status_unit_month
                        : R.string.status_unit_months);
                // Non-recurring users see the prompt with under 4 months left, or at any month
                // count when status is 0; recurring users never see it here. E.g. 100 days gives
                // ceil(3.33) = 4 months, so a non-recurring status-1 user sees no prompt.
                if ((monthsLeft < 4 || dataStore.getStatus().get() == 0)
                        && !dataStore.getRecurring().get()) {
                    upgradeLayout.setVisibility(View.VISIBLE);
                } else {
                    upgradeLayout.setVisibility(View.GONE);
                }
            } else {
                // Recurring plans round days down and others round up, so 2.4 days shows 2 for
                // recurring and 3 otherwise; a negative count is clamped to 0 on the next line.
                int daysLeftInt = dataStore.getRecurring().get() ?
                        (int) Math.floor(daysLeft / 1) : (int) Math.ceil(daysLeft / 1);
                daysLeftInt = Math.max(daysLeftInt, 0);
                if (daysLeftInt <= 9) {
                    tensView.setVisibility(View.GONE);
                    onesView.setText(String.valueOf(daysLeftInt));
                } else {
                    tensView.setVisibility(View.VISIBLE);
                    tensView.setText(String.valueOf(daysLeftInt).substring(0, 1));
                    onesView.setText(String.valueOf(daysLeftInt).substring(1, 2));
                }
                unitView.setText(daysLeftInt == 1 ? R.string.status_unit_day
                        : R.string.status_unit_days);
                // Shown with 7 days or fewer left, or at any day count for a non-recurring plan.
                if (daysLeftInt <= 7 || !dataStore.getRecurring().get()) {
                    upgradeLayout.setVisibility(View.VISIBLE);
                } else {
                    upgradeLayout.setVisibility(View.GONE);
                }
            }
            // Uses the unrounded daysLeft: visible for status 1, or with under 30 days left on a
            // non-recurring plan.
            renewBadge.setVisibility((dataStore.getStatus().get() == 1
                    || (daysLeft < 30
                    && !dataStore.getRecurring().get()))
                    ? View.VISIBLE : View.GONE);
        } else {
            redirectIfExpired();
        }
    }

    /**
     * Fetches the support URL and opens it in a Custom Tab colored with the app's primary colors,
     * but only if awaitingSupport is still set. A non-success status or any exception shows the
     * server error and clears the flag; with no network the network dialog is shown instead.
     */
    void loadSupport() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            SupportResponse response;
            try {

                response = api.getSupport();

                if (response.getStatus().equals("success")) {
                    hideProgress();
                    if (awaitingSupport) {
                        hideProgress();
                        awaitingSupport = false;
                        Uri uri = Uri.parse(response.getUrl());

                        ConnectivityMonitor.openCustomTab(this, new androidx.browser.customtabs.CustomTabsIntent.Builder()
                                        .setShowTitle(true)
                                        .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                                        .setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                                        .build(), uri,
                                new LaunchCallback());
                    }
                } else {
                    Log.i("Selection", response.getStatus());
                    showServerError();
                    awaitingSupport = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                showServerError();
                awaitingSupport = false;
            }
        } else {
            awaitingSupport = false;
            showNetworkError();
        }
    }

    /**
     * Dismisses the snackbar before opening the map for the completed track.
     */
    private void onTrackSnackbarClicked(View view) {
        snackbar.dismiss();
        TrackViewMapActivity_.createIntentBuilder(this).withTrackId(trackId).start();
    }

    private void onNetworkDialogDismissed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        dialog = null;
    }

    /**
     * isOffline is the switch state, so the engine's online flag is its inverse. The setting is
     * stored before updateStatusViews reads it to show or hide the offline banner.
     */
    private void onOnlineToggled(CompoundButton compoundButton, boolean isOffline) {
        settings.getOfflineMode().put(isOffline);
        MapEngine.setOnline(!isOffline);
        updateStatusViews();
    }

    /**
     * Clears both preference stores and deletes both named databases before opening login with
     * NEW_TASK and CLEAR_TASK, which removes this activity and the rest of its task so back cannot
     * return to a logged-out screen.
     */
    private void onLogoutConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        dataStore.clear();
        settings.clear();
        deleteDatabase("EVTEVAN");
        deleteDatabase("JobDatabase");
        LoginActivity_.newIntentBuilder(this)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .start();
    }

    /**
     * Connection callbacks of the monitor need no action on this screen.
     */
    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public void onServiceConnected() {
    }

    /**
     * Collects only permissions not yet granted and requests them under code 20; the answer
     * arrives in onRequestPermissionsResult.
     */
    void requestPermissions() {
        List<String> permissionsToRequest = new ArrayList<>();

        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat
                    .requestPermissions(this, permissionsToRequest.toArray(new String[0]), 20);
        } else {
            // Everything is granted already: report it as a granted request
            int[] grantResults = new int[PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(20,
                    PERMISSIONS, grantResults);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 20: {
                // An empty result, which Android delivers when the request is interrupted, is
                // ignored; the engine is initialized only when every entry is granted.
                if (permissions.length > 0 && grantResults.length > 0) {
                    if (checkResults(grantResults)) {

                        new BackgroundLocationGuard(this);
                        initMapEngine();
                    }
                }

            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Scans from the end and returns false at the first denied entry; an empty array returns true.
     */
    private boolean checkResults(int[] grantResults) {
        for (int i = grantResults.length - 1; i >= 0; i--) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
