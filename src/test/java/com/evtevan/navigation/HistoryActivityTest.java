/*
 * Drives the history screen in Robolectric with the network switched off, using tracks written
 * straight into the shared route database before the activity is built. Each test builds the
 * activity and idles the main looper so posted work runs. It forces the list's layout so its rows
 * exist, then acts through the real menu, long-click and dialog views. Assertions read either the
 * intent the shadow activity recorded or the database itself, waiting on the database where a
 * deletion happens away from the main thread.
 */
package com.evtevan.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevan.navigation.ian.NavigationActivity_;
import com.evtevan.navigation.ian.controllers.navigation.FreeRideNavigationMethod;
import com.evtevan.navigation.ian.dialog.TransportModeView;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.objects.TrackLocal;
import com.evtevan.navigation.util.RouteDatabase;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The history screen the hub's history tile opens, offline: the stored tracks, and a free drive
 * started from its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Test
    public void theHistoryListsStoredTracksAndStartsAFreeDriveInTheChosenMode() {
        Application app = RuntimeEnvironment.getApplication();
        // With no active network info the app sees itself as offline, so the screen can only show
        // what is stored locally.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TrackLocal track = new TrackLocal();
        track.setName("Evening loop");
        track.setCreatedOn(1600000000L);
        track.setLastUpdated(1600000000L);
        track.setMode(Route.Mode.BIKE.ordinal());
        // The track is stored before the activity is built, so it is already there on the screen's
        // first load.
        SharedRouteDatabase.getInstance(app).addTrack(track);

        HistoryActivity_ history = Robolectric.buildActivity(HistoryActivity_.class, HistoryActivity_.intent(app).get()).setup().get();
        // Runs whatever setup posted to the main looper before the title and rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.history), history.getSupportActionBar().getTitle());
        RecyclerView list = history.findViewById(R.id.list);
        // A RecyclerView creates its row views only during layout. Without measure and layout the
        // child count stays zero and the search below finds nothing. A height of 2000 px leaves
        // room for the rows this test stores.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        boolean listed = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            // The |= keeps listed true once any row matches, whatever the row order.
            listed |= "Evening loop".equals(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        assertTrue(listed);

        // Calls the menu handler directly with a fake item, as a tap on the free drive entry
        // would.
        history.onOptionsItemSelected(new RoboMenuItem(R.id.freeDrive));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice holds the explanation, then the drive, bicycle and walk buttons.
        TransportModeView choice = (TransportModeView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((ViewGroup) choice.getChildAt(1)).getChildAt(1).performClick();
        // Index 1 in the button row picked above is the bicycle, which the BIKE assertion at the
        // end relies on. The positive button then confirms the choice.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The shadow records the activities the screen starts instead of launching them, and the
        // first one recorded must be navigation.
        Intent started = shadowOf(history).getNextStartedActivity();
        assertEquals(NavigationActivity_.class.getName(), started.getComponent().getClassName());
        // The chosen mode travels inside the free ride method under the "method" extra, named with
        // the free drive string.
        FreeRideNavigationMethod method = started.getParcelableExtra("method");
        assertEquals(app.getString(R.string.freeDrive), method.getName());
        assertEquals(Route.Mode.BIKE, method.getMode());
    }

    @Test
    public void aRecreatedHistoryShowsOneList() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // setup() runs create, start and resume, so the activity is fully shown before it is
        // recreated.
        ActivityController<HistoryActivity_> controller = Robolectric.buildActivity(HistoryActivity_.class, HistoryActivity_.intent(app).get()).setup();

        // recreate() destroys the activity and rebuilds it from its saved state, as a
        // configuration change does.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // The main frame must hold exactly one child. If the rebuild added its content again next
        // to the restored content, the count would be two.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.mainFrame)).getChildCount());
    }

    @Test
    public void deletingALocalOnlyTrackDeletesTheOneChosen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RouteDatabase database = SharedRouteDatabase.getInstance(app);
        // Keeps the ids that addTrack returned, so the later checks look up each track by its own
        // id.
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            TrackLocal track = new TrackLocal();
            track.setName(i == 0 ? "Local only A" : "Local only B");
            // Adding i keeps the two timestamps distinct: 1600000000 for A and 1600000001 for B.
            track.setCreatedOn(1600000000L + i);
            track.setLastUpdated(1600000000L + i);
            track.setMode(Route.Mode.DRIVE.ordinal());
            ids[i] = database.addTrack(track);
        }

        HistoryActivity_ history = Robolectric.buildActivity(HistoryActivity_.class, HistoryActivity_.intent(app).get()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = history.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Only B's row gets a long press, which opens its options dialog.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Local only B".equals(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                list.getChildAt(i).performLongClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the option at position 1 without a view; this test uses that option as delete. The
        // positive button of the dialog that follows confirms it.
        options.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The deletion finishes off the main thread, so the database is polled for up to ten
        // seconds until B is gone.
        AppTestState.waitFor(() -> database.getTrackById(ids[1]) == null);
        // A is still stored under its own id, so only the chosen track was removed.
        assertEquals("Local only A", database.getTrackById(ids[0]).getName());
    }
}
