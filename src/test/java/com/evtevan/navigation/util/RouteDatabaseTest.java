/*
 * Checks RouteDatabase on Robolectric's SQLite in two cases. First, a route and its waypoints read
 * back with their order, colour and avoid settings. Second, a file left at an unrecognised schema
 * version is rebuilt: old rows disappear and the tables accept new routes.
 */
package com.evtevan.navigation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtevan.navigation.AppTestState;
import com.evtevan.navigation.objects.PointOfInterest;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.objects.Waypoint;
import com.evtevan.navigation.objects.WaypointColor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteDatabaseTest {

    @Test
    public void routeReadsBackWithItsWaypointsInOrder() {
        // A fresh RouteDatabase rather than the shared instance, opened on the test's own
        // application.
        RouteDatabase database = new RouteDatabase(RuntimeEnvironment.getApplication());

        RouteLocal route = new RouteLocal();
        route.setName("Coast");
        route.setLastUpdated(1600000000L);
        route.setCreatedOn(1500000000L);
        route.setDistance(12.5);
        route.setPrefs(AppTestState.routeSettings(true));
        int id = (int) database.addRoute(route);

        // Waypoints are inserted with order 2 first and 1 second. Reading wp1 first therefore
        // shows they come back sorted by order, not by insertion.
        for (int order : new int[] {2, 1}) {
            Waypoint waypoint = new Waypoint();
            waypoint.setRouteID(id);
            waypoint.setOrder(order);
            waypoint.setName("wp" + order);
            waypoint.setLatitude(52.0 + order);
            waypoint.setLongitude(4.0);
            waypoint.setColor(WaypointColor.RED);
            database.addWaypoint(waypoint);
        }

        RouteLocal stored = database.getRouteById(id);
        assertEquals("Coast", stored.getName());
        assertEquals(12.5, stored.getDistance(), 0);
        assertTrue(stored.getPrefs().getAvoid().getAvoidHighways());

        List<Waypoint> waypoints = database.getWaypointsByRouteId(id);
        assertEquals(2, waypoints.size());
        assertEquals("wp1", waypoints.get(0).getName());
        assertEquals(WaypointColor.RED, waypoints.get(1).getColor());
    }

    @Test
    public void upgradeFromAnUnknownVersionRebuildsEveryTable() {
        Context context = RuntimeEnvironment.getApplication();
        // The old database is written under the file name that RouteDatabase opens, so the helper
        // finds it and upgrades it.
        File file = context.getDatabasePath("EVTEVAN");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // One point of interest for route 1, with the file's version set to 50, a value this test
        // treats as unknown.
        old.execSQL(PointOfInterest.getCREATE_TABLE());
        old.execSQL("INSERT INTO PointOfInterest (Rid, Name, RouteID) VALUES (1, 'old', 1)");
        old.setVersion(50);
        old.close();

        // Opening the helper runs its upgrade from version 50 before any query.
        RouteDatabase database = new RouteDatabase(context);

        // The old point of interest has gone, so the table was rebuilt rather than kept.
        assertTrue(database.getPointsOfInterestByRouteId(1).isEmpty());
        RouteLocal route = new RouteLocal();
        route.setName("After upgrade");
        route.setLastUpdated(1600000000L);
        route.setCreatedOn(1600000000L);
        route.setPrefs(AppTestState.routeSettings(false));
        // Adding and reading back a route shows the route table exists and works after the
        // rebuild.
        assertEquals("After upgrade", database.getRouteById((int) database.addRoute(route)).getName());
    }
}
