/*
 * Checks the route, track and favourite archive lists against the server rule. Each test puts an
 * item on the server through RouteApiClient, opens the screen that hosts the list and waits until
 * the list has loaded it. It then deletes the item from the list and confirms that the server no
 * longer holds it. Before each test the singletons are reset and the app is logged in, so the
 * client and the lists share one session and a fresh database. Loading and deleting run in the
 * background, so each step waits on the adapter's item count.
 */
package com.evtevan.navigation.eventdiff;

import static com.evtevan.navigation.AppTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evtevan.navigation.AppTestState;
import com.evtevan.navigation.HistoryActivity_;
import com.evtevan.navigation.R;
import com.evtevan.navigation.api.RouteApi;
import com.evtevan.navigation.api.RouteApiClient;
import com.evtevan.navigation.api.outgoing.FavoriteUploadMessage;
import com.evtevan.navigation.api.outgoing.PutRouteMessage;
import com.evtevan.navigation.api.outgoing.TrackUploadMessage;
import com.evtevan.navigation.editor.activity.RouteListActivity;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.objects.TrackLocal;
import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * The route, track and favourite lists against the server stand-in: they load what the server holds
 * and delete through it. The events list is opened in EventRoutesActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveListsTest {

    private Application app;
    private RouteApi api;

    @ClassRule
    public static final ExternalResource server = AppTestState.server();

    @Before
    public void logIn() {
        AppTestState.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        AppTestState.logIn(app);
        api = new RouteApiClient(app);
    }

    /**
     * Builds an unsaved drive route with the given name, and with a created time and a
     * last-updated time both equal to lastUpdated.
     */
    private static RouteLocal route(String name, long lastUpdated) {
        RouteLocal route = new RouteLocal();
        route.setName(name);
        route.setModeEnum(Route.Mode.DRIVE);
        route.setLastUpdated(lastUpdated);
        route.setCreatedOn(lastUpdated);
        route.setPrefs(AppTestState.routeSettings(false));
        return route;
    }

    /**
     * Presses the positive button of the newest AlertDialog, which is the delete confirmation the
     * test has just opened.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void routesLoadFromTheServerAndDeleteThere() {
        api.putRoute(new PutRouteMessage(route("Coast", 1600000000L), Collections.emptyList()));

        RouteListActivity activity = Robolectric.buildActivity(RouteListActivity.class).setup().get();
        final ArchiveListFragment list = (ArchiveListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("routesListFragment");
        waitFor(() -> list.recyclerView.getAdapter().getItemCount() == 1);
        // The list shows rows of the local database, so the route loaded from the server is read
        // back from there and passed to confirmDelete.
        RouteLocal shown = SharedRouteDatabase.getInstance(app).getLocalRoutes().get(0);
        assertEquals("Coast", shown.getName());

        list.confirmDelete(shown);
        confirm();

        waitFor(() -> list.recyclerView.getAdapter().getItemCount() == 0);
        assertTrue(api.getRoutes().getRoutes().isEmpty());
    }

    /**
     * A route removed on the server leaves the list at the next refresh; a route with local
     * changes not yet uploaded stays.
     */
    @Test
    public void refreshDropsRoutesGoneFromTheServerButKeepsLocalChanges() {
        // putRoute answers with the new route's server id, which is used below to delete the route
        // on the server without going through the list.
        int serverId = api.putRoute(new PutRouteMessage(route("Gone", 1600000000L), Collections.emptyList())).route;
        RouteLocal draft = route("Draft", 1600000001L);
        // A downloaded route with local changes not yet uploaded is the case the refresh must
        // keep, even though the server does not hold it.
        draft.setHasLocalChanges(true);
        draft.setDownloaded(true);
        SharedRouteDatabase.getInstance(app).addRoute(draft);

        RouteListActivity activity = Robolectric.buildActivity(RouteListActivity.class).setup().get();
        final ArchiveListFragment list = (ArchiveListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("routesListFragment");
        waitFor(() -> list.recyclerView.getAdapter().getItemCount() == 2);

        api.deleteRoute(serverId);
        // refresh reloads from the server, and the count drops from 2 to 1 as the deleted route
        // goes and the draft stays.
        list.refresh();

        waitFor(() -> list.recyclerView.getAdapter().getItemCount() == 1);
        assertEquals("Draft", SharedRouteDatabase.getInstance(app).getLocalRoutes().get(0).getName());
    }

    @Test
    public void tracksLoadFromTheServerAndDeleteThere() throws Exception {
        Trackpoint point = new Trackpoint();
        point.setLatitude(52.1);
        point.setLongitude(4.3);
        point.setDateCreated(1600000000L);
        // One trackpoint is enough for the server to hold the track, which the history screen then
        // lists.
        api.uploadTrack(new TrackUploadMessage("Morning ride", -1, Collections.singletonList(point), 1, 0, 0,
                1600000000L, 1600000000L));

        HistoryActivity_ activity = Robolectric.buildActivity(HistoryActivity_.class).setup().get();
        // HistoryActivity_ places the track list in mainFrame, so it is looked up by that id.
        final TrackListFragmentImpl list = (TrackListFragmentImpl) activity.getSupportFragmentManager()
                .findFragmentById(R.id.mainFrame);
        waitFor(() -> list.recyclerView.getAdapter().getItemCount() == 1);
        TrackLocal shown = SharedRouteDatabase.getInstance(app).getAllTracks().get(0);
        assertEquals("Morning ride", shown.getName());

        list.confirmDelete(shown);
        confirm();

        waitFor(() -> list.recyclerView.getAdapter().getItemCount() == 0);
        assertTrue(api.getTrackList().getTracks().isEmpty());
    }

    @Test
    public void favouritesLoadFromTheServerAndDeleteThere() {
        api.uploadFavorite(new FavoriteUploadMessage("Home", 52.3, 4.9, 1500000000L, 1500000000L));

        // The favourites fragment is hosted in a plain AppCompatActivity and committed at once, so
        // its view and recyclerView exist before the wait starts.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final FavoritesArchiveFragment list = new FavoritesArchiveFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        waitFor(() -> list.recyclerView.getAdapter().getItemCount() == 1);

        // Item 1 of the favourite's options opens the delete confirmation, which confirm then
        // accepts.
        list.showItemOptions(0);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 1, 1);
        confirm();

        waitFor(() -> list.recyclerView.getAdapter().getItemCount() == 0);
        assertTrue(api.getFavorites().getFavorites().isEmpty());
    }
}
