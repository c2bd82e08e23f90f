/*
 * Drives offline-map downloads through the screens and the map service. The download screen
 * records the chosen package name and an action type in OfflinePreferences and finishes. The
 * installed-maps screen starts OfflineMapService_, which the test runs on a worker thread to carry
 * out the install or uninstall, and the list and preferences then show the result. Free space is
 * set per test with ShadowStatFs on the storage path from the settings, and that decides whether a
 * package is accepted.
 */
package com.evtevan.navigation.ian.offline;

import static com.evtevan.navigation.AppTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevan.navigation.AppTestState;
import com.evtevan.navigation.R;
import com.evtevan.navigation.preferences.SettingsPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Offline maps through the HERE stand-in's MapLoader: a package chosen on the download screen is
 * installed by the map service, listed as installed, and uninstalled from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {

    private Application app;
    private OfflinePreferences state;
    /**
     * Storage is the path whose free space ShadowStatFs reports to the app.
     */
    private String storage;

    @Before
    public void setUp() {
        // Singletons are reset so that each test starts with no leftover map or preference state.
        AppTestState.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The map storage the app picks at its start, with 2 GB free
        storage = new SettingsPreferences(app).getNavigationStorageLocation().get();
        // ShadowStatFs uses 4096-byte blocks, so 500000 available blocks make 2,048,000,000 bytes.
        ShadowStatFs.registerStats(storage, 1000000, 500000, 500000);
        state = new OfflinePreferences(app);
    }

    /** The row showing this title, laid out so it can be clicked; null when none does. */
    private static View row(RecyclerView list, int titleId, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (title.equals(((TextView) child.findViewById(titleId)).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    private void openRow(RecyclerView list, String title) {
        // The list fills asynchronously; the row is looked up again after the wait because a new
        // layout can replace the child views.
        waitFor(() -> row(list, R.id.dlPackageTitle, title) != null);
        row(list, R.id.dlPackageTitle, title).performClick();
    }

    /** Runs the map service on a worker thread, as the system does, until it has finished. */
    private void runMapService() {
        // onHandleIntent is called on a separate thread, so work the service posts to the main
        // thread can still be processed while the test waits for the thread to die.
        final OfflineMapService_ service = Robolectric.setupService(OfflineMapService_.class);
        Thread worker = new Thread(() -> service.onHandleIntent(new Intent(app, OfflineMapService_.class)));
        worker.start();
        waitFor(() -> !worker.isAlive());
    }

    @Test
    public void chosenPackageIsInstalledListedAndUninstalled() {
        // Nothing but the app's own start has set the storage place.
        assertFalse(storage.isEmpty());
        DownloadMapsActivity_ download = Robolectric.buildActivity(DownloadMapsActivity_.class,
                DownloadMapsActivity_.builder(app).get()).setup().get();
        // Each click opens the next level: a continent, then a country, then a province, which is
        // downloadable and finishes the screen.
        openRow(download.recyclerView, "Europe");
        openRow(download.recyclerView, "Nederland");
        openRow(download.recyclerView, "Noord-Holland");
        assertTrue(download.isFinishing());
        assertEquals("Noord-Holland", state.getDownloadName().get());
        // The action type is 0 after choosing a package to install here and 1 after the delete
        // further down.
        assertEquals(0, (int) state.getDownloadActionType().get());

        InstalledMapsActivity_ installed = Robolectric.buildActivity(InstalledMapsActivity_.class,
                InstalledMapsActivity_.builder(app).get()).setup().get();
        // Opening the installed-maps screen is what starts the map service.
        Intent serviceStart = shadowOf(installed).getNextStartedService();
        assertEquals(OfflineMapService_.class.getName(), serviceStart.getComponent().getClassName());
        runMapService();

        waitFor(() -> row(installed.packageList, R.id.packageName, "Noord-Holland") != null);
        // After the install, the stored package id is back to -1.
        assertEquals(-1, (int) state.getDownloadPackageId().get());

        row(installed.packageList, R.id.packageName, "Noord-Holland").findViewById(R.id.packageDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the dialog's positive button, which records the uninstall
        // action.
        shadowOf(installed.getMainLooper()).idle();
        assertEquals(1, (int) state.getDownloadActionType().get());
        runMapService();

        // The screen reloads the installed packages when the service is done, and caches the list
        waitFor(() -> "[]".equals(state.getListCache().get()));
        // Once the cache holds the empty list, the row for the removed package must be gone.
        assertNull(row(installed.packageList, R.id.packageName, "Noord-Holland"));
        assertEquals(-1, (int) state.getDownloadPackageId().get());
    }

    @Test
    public void packageLargerThanTheFreeSpaceIsRefused() {
        // 100 MB free: France (1.2 GB) does not fit, Luxembourg (21 MB) does.
        ShadowStatFs.registerStats(storage, 25600, 25600, 25600);
        // With 25600 available blocks of 4096 bytes, 104,857,600 bytes are free for this test.
        DownloadMapsActivity_ download = Robolectric.buildActivity(DownloadMapsActivity_.class,
                DownloadMapsActivity_.builder(app).get()).setup().get();
        openRow(download.recyclerView, "Europe");
        openRow(download.recyclerView, "France");

        // A package too large for the free space leaves a dialog showing, keeps the screen open
        // and stores no package id.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(download.isFinishing());
        assertEquals(-1, (int) state.getDownloadPackageId().get());

        // The dialog is dismissed before the next row is tapped, so the smaller package can be
        // chosen on the same screen.
        ShadowDialog.getLatestDialog().dismiss();
        openRow(download.recyclerView, "Luxembourg");
        assertTrue(download.isFinishing());
        assertEquals("Luxembourg", state.getDownloadName().get());
    }
}
