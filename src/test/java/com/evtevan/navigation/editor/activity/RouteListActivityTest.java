/*
 * Opens RouteListActivity offline after a singleton reset, so it lists only the routes in
 * SharedRouteDatabase. One test creates a route from the add menu item and follows the intent to
 * the editor. The other stores a route, long-presses it to open a RouteListSheet, checks the
 * formatted values and copies the route. Work started from the sheet finishes on a background
 * executor, so that test waits on the list's item count instead of only idling the looper.
 */
package com.evtevan.navigation.editor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevan.navigation.AppTestState;
import com.evtevan.navigation.R;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.routesheet.RouteListSheet;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The routes list of the hub (offline, so only the stored routes): creating a route for the editor,
 * and the route sheet a long press opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteListActivityTest {

    private Context context;
    private SharedRouteDatabase db;

    @Before
    public void setUp() {
        AppTestState.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        db = SharedRouteDatabase.getInstance(context);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out the list at 1000 by 2000 pixels every time it is fetched, because its
     * view holders exist only after layout and the adapter may have changed since the last pass.
     */
    private static RecyclerView shownList(RouteListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.frame).findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    @Test
    public void aNewRouteIsStoredAndOpenedInTheEditor() {
        RouteListActivity activity = Robolectric.buildActivity(RouteListActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.editor_routelist_add);

        // The editor is started for a result, with the new route's id in the routeid extra; the
        // default of -99 makes a missing extra fail the lookup below.
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
        RouteLocal created = db.getRouteById(next.getIntExtra("routeid", -99));
        assertEquals(context.getString(R.string.new_route), created.getName());
        assertEquals(Route.Mode.DRIVE, created.getModeEnum());
        // A new route starts as a drive route with avoid-highways set to false.
        assertEquals(Boolean.FALSE, created.getPrefs().getAvoid().getAvoidHighways());
    }

    @Test
    public void theRouteSheetShowsTheRouteAndCopiesIt() {
        RouteLocal route = new RouteLocal();
        route.setName("Coast");
        route.setDescription("Along the <b>dunes</b>");
        route.setModeEnum(Route.Mode.DRIVE);
        route.setDistance(61200.0);
        route.setDuration(4500.0);
        route.setDownloaded(true);
        route.setPrefs(AppTestState.routeSettings(true));
        route.setLastUpdated(1600000000L);
        route.setCreatedOn(1600000000L);
        db.addRoute(route);
        RouteListActivity activity = Robolectric.buildActivity(RouteListActivity.class).setup().get();
        idle();

        shownList(activity).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        RouteListSheet sheet = null;
        // The sheet is found by type among the activity's fragments; if none was shown, sheet
        // stays null and requireView throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RouteListSheet) sheet = (RouteListSheet) f;
        }
        View view = sheet.requireView();
        assertEquals("Coast", ((TextView) view.findViewById(R.id.name)).getText().toString());
        // The description is shown with its HTML tags rendered, so only the plain text remains.
        assertEquals("Along the dunes", ((TextView) view.findViewById(R.id.description)).getText().toString());
        // 61200 metres shows as 61 km, and 4500 seconds, which is 75 minutes, as 1h 15m.
        assertEquals("61 km", ((TextView) view.findViewById(R.id.distance)).getText().toString());
        assertEquals("1h 15m", ((TextView) view.findViewById(R.id.duration)).getText().toString());

        view.findViewById(R.id.copy).performClick();
        // The copy is made and the list reloaded on the background executor
        AppTestState.waitFor(() -> shownList(activity).getAdapter().getItemCount() == 2);
        assertEquals(2, db.getLocalRoutes().size());
        // After the copy the sheet has been dismissed, so it no longer has a dialog.
        assertNull(sheet.getDialog());
    }
}
