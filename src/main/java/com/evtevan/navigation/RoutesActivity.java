package com.evtevan.navigation;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evtevan.navigation.eventdiff.ArchiveListFragment;
import com.evtevan.navigation.eventdiff.RouteListFragment;
import com.evtevan.navigation.ian.NavigationActivity_;
import com.evtevan.navigation.ian.controllers.navigation.RouteWaypointsNavigationMethod;
import com.evtevan.navigation.objects.Route;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The routes to navigate, opened from the hub's start tile: the stored routes list, where opening
 * a route starts navigation along its waypoints. RouteListSheet reaches the list through
 * routeFragment.
 */
@EActivity(R.layout.routes_screen)
public class RoutesActivity extends AppCompatActivity {

    @ViewById
    Toolbar toolbar;

    public RouteListFragment routeFragment;

    @AfterViews
    void setupViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.routes);

        // A list restored with the activity is kept; otherwise a new one is added.
        routeFragment = (RouteListFragment) getSupportFragmentManager().findFragmentByTag("routesListFragment");
        if (routeFragment == null) {
            routeFragment = new ArchiveListFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame, routeFragment, "routesListFragment")
                    .commit();
        }
        routeFragment.listener = new RouteListFragment.RouteListener() {
            @Override
            public void onRouteOpened(Route route) {
                // Navigates along the route's stored waypoints in the route's own travel mode.
                RouteWaypointsNavigationMethod method = new RouteWaypointsNavigationMethod(
                        route.getName(), route.getID(), route.getModeEnum());
                NavigationActivity_.createBuilder(RoutesActivity.this).withMethod(method).start();
            }

            @Override
            public void onRouteCopied(int routeId) {
                // The copy is a local route, so it shows in this list.
                routeFragment.loadLocalRoutes();
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
