/*
 * Checks that NavigationSession saves a navigation method and loads it back as the same concrete
 * type with its fields intact. A route method, including its numbered start location, and a
 * destination method are each saved and reloaded in turn. Loading when nothing has been saved must
 * throw.
 */
package com.evtevan.navigation.ian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtevan.navigation.ian.controllers.navigation.DestinationNavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.NavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.RouteWaypointsNavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.routewaypoints.NavigationStartNumber;
import com.evtevan.navigation.ian.gpx.RoutePoint;
import com.evtevan.navigation.objects.Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationMethodStoreTest {

    @Test
    public void eachKindOfMethodComesBackAsSaved() throws Exception {
        NavigationSession store = NavigationSession.create(RuntimeEnvironment.getApplication());

        RouteWaypointsNavigationMethod route = new RouteWaypointsNavigationMethod("Coast", 7, Route.Mode.BIKE);
        // Start number 2 is what getIndex must return after reloading.
        route.setStartLocation(new NavigationStartNumber(2));
        // The screen saves a method once it is set up.
        route.setupMethod(RuntimeEnvironment.getApplication());
        store.saveMethod(route);
        NavigationMethod loaded = store.loadMethod();
        assertTrue(loaded instanceof RouteWaypointsNavigationMethod);
        assertEquals(7, ((RouteWaypointsNavigationMethod) loaded).getRouteID());
        assertEquals(Route.Mode.BIKE, loaded.getMode());
        assertTrue(((RouteWaypointsNavigationMethod) loaded).getStartLocation() instanceof NavigationStartNumber);
        assertEquals(2, ((RouteWaypointsNavigationMethod) loaded).getStartLocation().getIndex());

        // Saving the destination method must replace the route method, since the next load has to
        // return a DestinationNavigationMethod.
        store.saveMethod(new DestinationNavigationMethod("Home", new RoutePoint(52.1, 4.3, RoutePoint.Type.DESTINATION), Route.Mode.WALK, true, false, false, false, false));
        loaded = store.loadMethod();
        assertTrue(loaded instanceof DestinationNavigationMethod);
        // A delta of 0 requires the latitude to come back exactly as 52.1.
        assertEquals(52.1, ((DestinationNavigationMethod) loaded).getDestination().getLat(), 0);
    }

    /**
     * Each Robolectric test gets a fresh application, so nothing has been saved here and
     * loadMethod must throw a RuntimeException or a subclass of it.
     */
    @Test(expected = RuntimeException.class)
    public void nothingSavedCannotBeLoaded() throws Exception {
        NavigationSession.create(RuntimeEnvironment.getApplication()).loadMethod();
    }
}
