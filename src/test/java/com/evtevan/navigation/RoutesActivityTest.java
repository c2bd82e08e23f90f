/*
 * Stores one downloaded route directly in the shared database, opens the routes screen offline,
 * forces the list's layout to find the route's row and taps it. The tap must start navigation with
 * a route-waypoints method. The test reads that method back from the recorded intent and checks it
 * carries the route's name and the id the database gave the route.
 */
package com.evtevan.navigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtevan.navigation.ian.NavigationActivity_;
import com.evtevan.navigation.ian.controllers.navigation.NavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.RouteWaypointsNavigationMethod;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The routes screen the hub's start tile opens, offline, over the stored routes.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

    @Test
    public void aStoredRouteOpensInNavigation() {
        Application app = RuntimeEnvironment.getApplication();
        // Without an active network the screen works only from the stored routes.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RouteLocal route = new RouteLocal();
        route.setName("Harbour run");
        route.setLastUpdated(1600000000L);
        route.setCreatedOn(1600000000L);
        route.setDownloaded(true);
        // Route settings with every avoid flag off, highways included.
        route.setPrefs(AppTestState.routeSettings(false));
        // The id from addRoute is cast to int so it can be compared with the method's route id.
        int routeId = (int) SharedRouteDatabase.getInstance(app).addRoute(route);

        RoutesActivity_ routes = Robolectric.buildActivity(RoutesActivity_.class, RoutesActivity_.intent(app).get()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.routes), routes.getSupportActionBar().getTitle());

        RecyclerView list = routes.findViewById(R.id.list);
        list.measure(0, 0);
        // Layout makes the RecyclerView create its rows; before it, the list has no children to
        // search.
        list.layout(0, 0, 1000, 2000);
        View row = null;
        // If no row carries the name, row stays null and the click below fails the test with a
        // NullPointerException.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Harbour run".equals(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                row = list.getChildAt(i);
            }
        }
        row.performClick();

        // The shadow records the start instead of launching navigation.
        Intent started = shadowOf(routes).getNextStartedActivity();
        assertEquals(NavigationActivity_.class.getName(), started.getComponent().getClassName());
        NavigationMethod method = started.getParcelableExtra("method");
        assertEquals("Harbour run", method.getName());
        // The cast only succeeds if the tap built a route-waypoints method, and its id must match
        // the stored route's id.
        assertEquals(routeId, ((RouteWaypointsNavigationMethod) method).getRouteID());
    }
}
