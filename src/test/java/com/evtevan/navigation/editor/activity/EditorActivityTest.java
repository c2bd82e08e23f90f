/*
 * Opens EditorActivity on a route stored in SharedRouteDatabase and checks what its editing,
 * routing, favourites and menu reach: the in-memory RouteState, the stored rows, the map, dialogs,
 * toasts and the upload JobQueue. setUp resets the app singletons and takes the network away
 * before each test, so each editor starts from a fresh database and the favourites list reads only
 * stored favourites. Tests store a route with storeRoute and favourites with storeFavorite, open
 * it with startEditor, and act through views. They idle the main looper after each click so posted
 * work has finished before the asserts; tests that reach the server log in first.
 */
package com.evtevan.navigation.editor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtevan.navigation.AppTestState;
import com.evtevan.navigation.R;
import com.evtevan.navigation.api.RouteApiClient;
import com.evtevan.navigation.api.outgoing.FavoriteUploadMessage;
import com.evtevan.navigation.editor.model.RouteState;
import com.evtevan.navigation.objects.Favorite;
import com.evtevan.navigation.objects.FavoriteLocal;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.objects.Waypoint;
import com.evtevan.navigation.objects.WaypointColor;
import com.evtevan.navigation.upload.Job;
import com.evtevan.navigation.upload.JobQueue;
import com.evtevan.navigation.util.SharedRouteDatabase;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The route editor as the routes list opens it: a stored route id in the intent, the map engine and
 * the HERE stand-in's router behind it, the local database and the upload queue after it.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    @ClassRule
    public static final ExternalResource server = AppTestState.server();

    private Context context;
    private SharedRouteDatabase db;

    @Before
    public void setUp() {
        // This must come before getInstance, so that the database handle and the other singletons
        // are not carried over from an earlier test.
        AppTestState.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        db = SharedRouteDatabase.getInstance(context);
        // Offline, so the favourites list shows the stored favourites without asking the server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Stores a drive route with one waypoint per row of points, each row being latitude then
     * longitude, and the row index as the waypoint order. It returns the new route id that the
     * editor intent needs. An empty array gives a route with no waypoints.
     */
    private int storeRoute(double[][] points) {
        RouteLocal route = new RouteLocal();
        route.setName("Coast");
        route.setModeEnum(Route.Mode.DRIVE);
        route.setPrefs(AppTestState.routeSettings(false));
        route.setLastUpdated(1600000000L);
        route.setCreatedOn(1600000000L);
        int id = (int) db.addRoute(route);
        for (int i = 0; i < points.length; i++) {
            Waypoint waypoint = new Waypoint();
            waypoint.setRouteID(id);
            waypoint.setOrder(i);
            waypoint.setName("wp" + i);
            waypoint.setLatitude(points[i][0]);
            waypoint.setLongitude(points[i][1]);
            waypoint.setColor(WaypointColor.BLUE);
            db.addWaypoint(waypoint);
        }
        return id;
    }

    /**
     * Stores a favourite with the given server id in the normal status, so that the offline
     * favourites list shows it.
     */
    private void storeFavorite(int serverId, String name, double lat, double lng) {
        FavoriteLocal favorite = new FavoriteLocal();
        favorite.setServerID(serverId);
        favorite.setName(name);
        favorite.setLatitude(lat);
        favorite.setLongitude(lng);
        favorite.setDateCreated(1600000000L);
        favorite.setLastUpdated(1600000000L);
        favorite.setStatus(Favorite.Status.NORMAL);
        db.addFavorite(favorite);
    }

    /**
     * Passes the id under the routeid extra and idles, so the first route calculation has run. The
     * controller is returned so tests can pause and stop the activity later.
     */
    private ActivityController<EditorActivity> startEditor(int routeId) {
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class,
                new Intent(context, EditorActivity.class).putExtra("routeid", routeId)).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the editor's current route model, not the stored row; tests compare both to see that
     * an edit reached memory as well as the database.
     */
    private static RouteState route(EditorActivity activity) {
        return activity.getController().getStateControllerRef().getRoute();
    }

    private static List<String> names(EditorActivity activity) {
        List<String> names = new ArrayList<>();
        for (com.evtevan.navigation.editor.model.Waypoint w : route(activity).getWaypoints()) {
            names.add(w.getName());
        }
        return names;
    }

    /**
     * Robolectric does not lay out views by itself, and a RecyclerView binds view holders only
     * during layout. So the list is measured and laid out at 1000 by 2000 pixels first; without
     * this, findViewHolderForAdapterPosition gives null. A childId of 0 clicks the whole row, any
     * other id the child view inside it.
     */
    private static void clickItem(RecyclerView list, int position, int childId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        (childId == 0 ? item : item.findViewById(childId)).performClick();
        idle();
    }

    @Test
    public void favouritesBecomeWaypointsAndADeleteIsUndoneAndRedone() {
        storeFavorite(11, "Harbour", 51.50, 3.60);
        storeFavorite(12, "Lighthouse", 51.60, 3.70);
        int routeId = storeRoute(new double[0][]);
        EditorActivity editor = startEditor(routeId).get();

        editor.findViewById(R.id.favoritesButton).performClick();
        idle();
        RecyclerView favourites = editor.findViewById(R.id.favoritesContainer).findViewById(R.id.list);
        // Picking a favourite adds it as a waypoint and closes the favourites panel, so the button
        // must be pressed again before the second pick.
        clickItem(favourites, 0, 0);
        assertEquals(View.GONE, editor.findViewById(R.id.favoritesContainer).getVisibility());
        editor.findViewById(R.id.favoritesButton).performClick();
        idle();
        clickItem(favourites, 1, 0);
        assertEquals(List.of("Harbour", "Lighthouse"), names(editor));
        assertEquals(2, db.getWaypointsByRouteId(routeId).size());

        editor.findViewById(R.id.waypointsButton).performClick();
        idle();
        RecyclerView waypoints = editor.findViewById(R.id.waypointListContainer).findViewById(R.id.list);
        // Deleting the first waypoint removes it from both the model and the stored rows, leaving
        // Lighthouse first.
        clickItem(waypoints, 0, R.id.delete);
        assertEquals(List.of("Lighthouse"), names(editor));
        assertEquals("Lighthouse", db.getWaypointsByRouteId(routeId).get(0).getName());

        // Redo stays hidden until an undo has made something to redo, and hides again once that
        // redo has been used.
        assertEquals(View.GONE, editor.findViewById(R.id.redo).getVisibility());
        editor.findViewById(R.id.undo).performClick();
        idle();
        assertEquals(List.of("Harbour", "Lighthouse"), names(editor));
        assertEquals(2, db.getWaypointsByRouteId(routeId).size());
        editor.findViewById(R.id.redo).performClick();
        idle();
        assertEquals(List.of("Lighthouse"), names(editor));
        assertEquals(View.GONE, editor.findViewById(R.id.redo).getVisibility());
    }

    @Test
    public void aMovedWaypointTakesTheMapCentre() {
        int routeId = storeRoute(new double[][] {{52.0, 4.0}, {52.1, 4.1}});
        EditorActivity editor = startEditor(routeId).get();
        Map map = editor.getController().getMapController().getMap();

        // Showing the waypoint puts its bubble as the first map overlay, and its move button opens
        // the bottom panel. Confirming with editWaypointButton then moves the waypoint to whatever
        // the map centre is at that moment.
        editor.getController().showWaypoint(route(editor).getWaypoints().get(1));
        View bubble = map.getMapOverlays().get(0).getView();
        bubble.findViewById(R.id.move).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.bottomPanel).getVisibility());
        map.setCenter(new GeoCoordinate(52.3, 4.3), Map.Animation.NONE);
        editor.findViewById(R.id.editWaypointButton).performClick();
        idle();

        com.evtevan.navigation.editor.model.Waypoint moved = route(editor).getWaypoints().get(1);
        assertEquals("wp1", moved.getName());
        // The waypoint keeps its name and takes the centre 52.3, 4.3; the undo below puts back its
        // earlier latitude of 52.1.
        assertEquals(52.3, moved.getLat(), 1e-9);
        assertEquals(4.3, db.getWaypointsByRouteId(routeId).get(1).getLongitude(), 1e-9);
        assertEquals(View.GONE, editor.findViewById(R.id.bottomPanel).getVisibility());
        editor.findViewById(R.id.undo).performClick();
        idle();
        assertEquals(52.1, route(editor).getWaypoints().get(1).getLat(), 1e-9);
    }

    @Test
    public void theRouterGivesTheRouteItsLengthAndTimeAndTheModeButtonRecalculates() {
        int routeId = storeRoute(new double[][] {{52.0, 4.0}, {52.1, 4.1}});
        EditorActivity editor = startEditor(routeId).get();

        // The expected values come from the straight-line distance and fixed speeds of 50 km/h for
        // drive and 15 km/h for bike. For example, about 13060 metres at 50/3.6 = 13.89 m/s gives
        // 940 seconds. That shows as 15m, because 940/60 truncates to 15, and the distance shows
        // as 13 km.
        double metres = Math.round(new GeoCoordinate(52.0, 4.0).distanceTo(new GeoCoordinate(52.1, 4.1)));
        long driveSeconds = Math.round(metres / (50 / 3.6));
        assertEquals(metres, route(editor).getCache().getDistance(), 0);
        assertEquals(String.format("%.0f km", metres / 1000), ((TextView) editor.findViewById(R.id.distanceStat)).getText().toString());
        assertEquals(driveSeconds / 60 + "m", ((TextView) editor.findViewById(R.id.timeStat)).getText().toString());
        RouteLocal stored = db.getRouteById(routeId);
        assertEquals(metres, stored.getDistance(), 0);
        assertEquals(driveSeconds, stored.getDuration(), 0);
        assertEquals(View.GONE, editor.findViewById(R.id.progress).getVisibility());

        // The mode button switches the stored mode from drive to bike and recalculates, so the
        // time becomes metres divided by 15/3.6 m/s.
        editor.findViewById(R.id.modeButton).performClick();
        idle();
        assertEquals(Route.Mode.BIKE, db.getRouteById(routeId).getModeEnum());
        assertEquals(Math.round(metres / (15 / 3.6)), route(editor).getCache().getTime(), 0);
    }

    @Test
    public void routingErrorsAreShownAsADialogOrAToast() {
        // An unreachable end point violates the options: a dialog explains it
        EditorActivity editor = startEditor(storeRoute(new double[][] {{52.0, 4.0}, {95.0, 4.0}})).get();
        // A latitude of 95 lies outside the valid range of -90 to 90. The failure is shown as a
        // dialog whose message starts with the violates-options text, and the progress view is
        // hidden again.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.startsWith(context.getString(R.string.route_calculation_failed_violatesoptions)));
        assertEquals(View.GONE, editor.findViewById(R.id.progress).getVisibility());

        // An error with no message of its own (no start point) gives a toast with its code
        startEditor(storeRoute(new double[][] {{95.0, 4.0}, {52.0, 4.0}}));
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                .startsWith(context.getString(R.string.route_calculation_failed_permanent)));
    }

    @Test
    public void leavingTheEditorKeepsTheChangedRouteAndQueuesItsUpload() {
        int routeId = storeRoute(new double[][] {{52.0, 4.0}});
        ActivityController<EditorActivity> controller = startEditor(routeId);

        // Toggling avoid highways counts as a user change. The checks come after pause and stop,
        // by which point the editor has written the route back and queued its upload.
        controller.get().findViewById(R.id.avoidHighways).performClick();
        idle();
        controller.pause().stop();

        RouteLocal stored = db.getRouteById(routeId);
        assertTrue(stored.getPrefs().getAvoid().getAvoidHighways());
        // A change made by the user refreshes the stored time
        assertTrue(stored.getLastUpdated() > 1600000000L);
        // Exactly one job is queued: of type UploadRoute, carrying the route id as a string.
        List<Job> jobs = new JobQueue(context).getJobs();
        assertEquals(1, jobs.size());
        assertEquals("UploadRoute", jobs.get(0).getType());
        assertEquals(String.valueOf(routeId), jobs.get(0).getData());
    }

    @Test
    public void aRouteNotYetUploadedKeepsItsLocalChangesThroughTheEditor() {
        int routeId = storeRoute(new double[][] {{52.0, 4.0}, {52.1, 4.1}});
        // As the routes list stores a new route
        RouteLocal created = db.getRouteById(routeId);
        // A new route that has not been uploaded carries the local-changes flag, and opening and
        // closing the editor with no edits must not clear it.
        created.setHasLocalChanges(true);
        db.updateRoute(created);

        startEditor(routeId).pause().stop();

        assertTrue(db.getRouteById(routeId).getHasLocalChanges());
    }

    /**
     * Clicks the item at index in the list of the latest AlertDialog, passing the index as both
     * position and id, then idles.
     */
    private static void pickItem(int index) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    /**
     * Fills the name field of the latest dialog when text is given, and otherwise keeps the name
     * the dialog offers. It then presses the positive button and idles.
     */
    private static void answer(String text) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((TextView) dialog.findViewById(R.id.name)).setText(text);
        }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theMenuSharesAddsAtTheCentreChangesTheModeAndNavigates() {
        int routeId = storeRoute(new double[][] {{52.0, 4.0}, {52.1, 4.1}});
        RouteLocal uploaded = db.getRouteById(routeId);
        // Giving the route a server id is what lets it be shared; the share text built from it
        // carries 345.
        uploaded.setServerID(345);
        db.updateRoute(uploaded);
        EditorActivity editor = startEditor(routeId).get();
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) editor.findViewById(R.id.toolbar)).getMenu();

        menu.performIdentifierAction(R.id.editor_share, 0);
        // The share action starts a chooser whose wrapped intent holds the text under EXTRA_TEXT.
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals("https://www.tourplanner.example/en/social/route/345?mode=share",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        editor.getController().getMapController().getMap().setCenter(new GeoCoordinate(52.3601, 4.8851), Map.Animation.NONE);
        menu.performIdentifierAction(R.id.editor_add_at_center, 0);
        idle();
        // The name offered is the reverse-geocoded address of the centre.
        answer(null);
        assertTrue(names(editor).get(2), names(editor).get(2).startsWith("Museumstraat 1"));
        assertEquals(3, db.getWaypointsByRouteId(routeId).size());
        // After the third waypoint the whole route includes the earlier leg too, so its distance
        // must exceed the straight line from the second waypoint to the centre.
        double metres = route(editor).getCache().getDistance();
        assertTrue(metres > new GeoCoordinate(52.1, 4.1).distanceTo(new GeoCoordinate(52.3601, 4.8851)));

        menu.performIdentifierAction(R.id.editor_mode, 0);
        idle();
        // Item 2 of the mode list picks walk, and the time becomes metres divided by 5/3.6 m/s,
        // about 0.72 seconds per metre.
        pickItem(2);
        assertEquals(Route.Mode.WALK, db.getRouteById(routeId).getModeEnum());
        assertEquals(Math.round(metres / (5 / 3.6)), route(editor).getCache().getTime(), 0);

        // Navigating starts NavigationActivity_ and finishes the editor.
        menu.performIdentifierAction(R.id.editor_navigate, 0);
        Intent navigation = shadowOf(editor).getNextStartedActivity();
        assertEquals(com.evtevan.navigation.ian.NavigationActivity_.class.getName(), navigation.getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aFavouriteOpenedFromTheListIsRenamedAndItsUploadQueued() {
        storeFavorite(11, "Harbour", 51.50, 3.60);
        EditorActivity editor = startEditor(storeRoute(new double[0][])).get();

        editor.findViewById(R.id.favoritesButton).performClick();
        idle();
        RecyclerView favourites = editor.findViewById(R.id.favoritesContainer).findViewById(R.id.list);
        clickItem(favourites, 0, 0);
        editor.findViewById(R.id.favoritesButton).performClick();
        idle();
        // A long press on the favourite followed by item 0 of its options shows the favourite's
        // bubble as the first map overlay. That bubble's editName button opens the rename dialog.
        favourites.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        pickItem(0);

        Map map = editor.getController().getMapController().getMap();
        map.getMapOverlays().get(0).getView().findViewById(R.id.editName).performClick();
        idle();
        answer("Old harbour");
        // The rename changes the stored favourite and queues an UploadFavorite job keyed by its
        // local id. The waypoint made from the favourite earlier keeps the old name.
        assertEquals("Old harbour", db.getFavoriteByServerId(11).getName());
        List<Job> jobs = new JobQueue(context).getJobs();
        assertEquals("UploadFavorite", jobs.get(0).getType());
        assertEquals(String.valueOf(db.getFavoriteByServerId(11).getID()), jobs.get(0).getData());
        assertEquals(List.of("Harbour"), names(editor));
    }

    @Test
    public void aFavouriteDeletedFromItsBubbleLeavesTheServerAndTheList() {
        AppTestState.logIn(context);
        RouteApiClient api = new RouteApiClient(context);
        // The favourite is created on the server first, so that the delete has a server row to
        // remove; the local copy uses the id the server gave.
        int serverId = api.uploadFavorite(new FavoriteUploadMessage("Harbour", 51.50, 3.60, 1600000000L, 1600000000L))
                .getFavorite().getServerID();
        storeFavorite(serverId, "Harbour", 51.50, 3.60);
        EditorActivity editor = startEditor(storeRoute(new double[0][])).get();

        editor.findViewById(R.id.favoritesButton).performClick();
        idle();
        RecyclerView favourites = editor.findViewById(R.id.favoritesContainer).findViewById(R.id.list);
        favourites.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        pickItem(0);
        Map map = editor.getController().getMapController().getMap();
        map.getMapOverlays().get(0).getView().findViewById(R.id.delete).performClick();
        idle();
        answer(null);

        // The delete runs off the main thread, so the test waits for the local row to go before
        // checking the server list and the adapter.
        AppTestState.waitFor(() -> db.getFavoriteByServerId(serverId) == null);
        assertTrue(api.getFavorites().getFavorites().isEmpty());
        assertEquals(0, favourites.getAdapter().getItemCount());
    }
}
