/*
 * Drives the events flow under Robolectric. The events list fills with two events, a tap on the
 * second one starts the routes screen, and a tap on that screen's only route starts navigation.
 * Each screen is built from the intent the previous one recorded, so the event and then the
 * navigation method reach the next screen only through intent extras. The method taken from the
 * last intent is then set up against the routes screen to check the points of interest that came
 * with the route.
 */
package com.evtevan.navigation.events;

import static com.evtevan.navigation.AppTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevan.navigation.AppTestState;
import com.evtevan.navigation.R;
import com.evtevan.navigation.ian.NavigationActivity_;
import com.evtevan.navigation.ian.controllers.navigation.RouteWaypointsNavigationMethod;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An event opened from the events list, with a logged-in user and the stand-in server's events.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRoutesActivityTest {

    /**
     * As a class rule the server is started once before the first test of the class and stopped
     * after the last one, not around each test.
     */
    @ClassRule
    public static final ExternalResource server = AppTestState.server();

    @Before
    public void logIn() {
        // Singletons are cleared before logging in so that state left by an earlier test cannot
        // leak into this one.
        AppTestState.resetSingletons();
        AppTestState.logIn(RuntimeEnvironment.getApplication());
    }

    /**
     * Robolectric performs no layout pass by itself, and RecyclerView binds view holders only
     * during layout, so findViewHolderForAdapterPosition would return null without this fixed 1000
     * x 2000 measure and layout.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    @Test
    public void aTappedEventShowsItsRoutesAndItsWarningAndARouteStartsNavigation() {
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        RecyclerView eventList = events.findViewById(R.id.list);
        // The events arrive asynchronously, so the test polls until the adapter holds both of them
        // before touching any row.
        waitFor(() -> eventList.getAdapter().getItemCount() == 2);
        // Upcoming events come first, so the past Veluwe ride is the second row
        View row = laidOut(eventList).findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Veluwe Spring Ride", ((TextView) row.findViewById(R.id.eventTitle)).getText().toString());
        row.performClick();
        // getNextStartedActivity consumes the recorded intent, which is then used to build the
        // routes screen so that it receives the same extras.
        Intent opened = shadowOf(events).getNextStartedActivity();
        assertEquals(EventRoutesActivity.class.getName(), opened.getComponent().getClassName());

        EventRoutesActivity activity = Robolectric.buildActivity(EventRoutesActivity.class, opened).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Veluwe Spring Ride", toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.autoAddWrapper).getVisibility());
        RecyclerView routes = activity.findViewById(R.id.frame).findViewById(R.id.list);
        // The routes adapter can still be unset while loading, so it is checked for null before
        // its count is read.
        waitFor(() -> routes.getAdapter() != null && routes.getAdapter().getItemCount() == 1);

        laidOut(routes).findViewHolderForAdapterPosition(0).itemView.performClick();
        // peekNextStartedActivity only looks without consuming, which leaves the intent for
        // getNextStartedActivity on the next line.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivity_.class.getName(), navigation.getComponent().getClassName());
        RouteWaypointsNavigationMethod method = (RouteWaypointsNavigationMethod) navigation.getExtras().get("method");
        assertEquals("Veluwe loop", method.getName());
        // Navigation reads the route's downloaded points of interest
        method.setupMethod(activity);
        assertEquals(2, method.getPointsOfInterest().size());
    }
}
