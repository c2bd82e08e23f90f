/*
 * Hosts the map screen for planning and running a navigation or track-recording session. It
 * restores the navigation method from the view model or stored preferences, sets it up, asks the
 * route manager for routes, and switches the layout between planning views and guidance views
 * based on the navigation controller's state. Route requests are queued as RouteRequest objects
 * whose callbacks lead into handleRouteResult, which starts guidance, hands a new route to the
 * running controller, or stops it. While navigation runs, Handler loops re-post themselves to
 * apply the map theme, save progress and refresh traffic and fuel data; cancelHandlers clears them
 * and startTimers posts them again. A bottom sheet shows a marker, traffic event, search result or
 * waypoint to skip to, and hiding it resets the skip index and the auto-skip timer.
 */
package com.evtevan.navigation.ian;

import android.Manifest;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.TrafficEvent;
import com.here.android.mpa.mapping.TrafficEventObject;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.RoutingError;
import com.evtevan.navigation.R;
import com.evtevan.navigation.SelectionActivity;
import com.evtevan.navigation.StatisticsActivity_;
import com.evtevan.navigation.UpgradeActivity;
import com.evtevan.navigation.editor.activity.EditorActivity;
import com.evtevan.navigation.ian.controllers.navigation.DestinationNavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.FreeRideNavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.NavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.RouteWaypointsNavigationMethod;
import com.evtevan.navigation.ian.dialog.TrafficEventSheet;
import com.evtevan.navigation.ian.dialog.RouteSettingsSheetInjected;
import com.evtevan.navigation.ian.track.LocationPermissions;
import com.evtevan.navigation.ian.gpx.RoutePoint;
import com.evtevan.navigation.ian.presenter.NavigationMapController;
import com.evtevan.navigation.ian.presenter.NavigationPresenter;
import com.evtevan.navigation.ian.track.GpxTracker;
import com.evtevan.navigation.ian.track.LocationProvider;
import com.evtevan.navigation.ian.track.NavigationController;
import com.evtevan.navigation.ian.track.PermissionHelper;
import com.evtevan.navigation.ian.track.RouteManager;
import com.evtevan.navigation.ian.track.SettingsNavigator;
import com.evtevan.navigation.ian.track.TrackController;
import com.evtevan.navigation.ian.track.TrafficEventManager;
import com.evtevan.navigation.objects.Event;
import com.evtevan.navigation.objects.HistoryItem;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.objects.RouteAvoidSettings;
import com.evtevan.navigation.objects.SessionLog;
import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.TrackSessionPreferences;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.settings.MapTheme;
import com.evtevan.navigation.routesheet.RouteListSheet;
import com.evtevan.navigation.search.BaseSearchFragment;
import com.evtevan.navigation.search.ExploreCategory;
import com.evtevan.navigation.search.HereSearchFragment;
import com.evtevan.navigation.search.SearchResult;
import com.evtevan.navigation.util.DisplayUtils;
import com.evtevan.navigation.util.DistanceConverter;
import com.evtevan.navigation.util.ExpiryChecker;
import com.evtevan.navigation.util.NightModeChecker;
import com.evtevan.navigation.util.PermissionChecker;
import com.evtevan.navigation.util.RouteDatabase;
import com.evtevan.navigation.widget.StatusWidget;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class NavigationActivity
        extends AppCompatActivity
{
    TextView                           subdescriptionText;
    public LinearLayout                bottomLayout;
    public TextView                    infoText;
    LinearLayout                       etaLayout;
    public NavigationPresenter         presenter;
    public TextView                    navigationLabel, speedLabel, arrivalLabel;
    public ImageView                   navigationIcon;
    ImageView                          modeIcon, realisticView;
    public SettingsNavigator           settingsNavigator;
    public NavigationMethod            navigationMethod;
    public TrackSessionPreferences     trackSessionPreferences;
    public RouteDatabase               database;
    /**
     * resumed is true between onResume and onPause, and onNavigationReady reads it to decide
     * whether to restart the timers itself. sessionLogStarted gates logSession: a session log is
     * only considered while it is false.
     */
    public boolean                     sessionLogStarted = false, resumed = false;
    public TrafficEventManager         trafficEventManager;
    public NavigationController        navigationController;
    public RouteManager                routeManager;
    public LocationProvider            locationProvider;
    public DisplayUtils                displayUtils;
    public TextView speedText;
    /**
     * Last value passed to updateNightMode; refreshTrackButton reapplies it so a track state
     * change redraws the icons in the current day or night set.
     */
    public boolean nightMode = false;
    Toolbar             toolbar;
    TextView routeNameText, updatedText;
    ConstraintLayout    bottomBar, contentLayout, menuLayout;
    public ConstraintLayout mapControlsLayout, mapButtonsLayout;
    FrameLayout         routeButtonsLayout, topLayout, contentFrame, mapFrame, mapContainer;
    public FrameLayout  overviewLayout;
    RelativeLayout      searchWrapper;
    RelativeLayout      infoLayout, fuelLayout, trafficLayout, routeDetailsLayout;
    LinearLayout        routeInfoLayout, pausedLayout, nameLayout;
    public LinearLayout           extraLayout;
    NestedScrollView    bottomSheetView;
    Button                        dismissButton, pointActionButton, confirmButton;
    ImageButton         navigateButton, searchCloseButton, playPauseButton,
                                  doneButton, captureButton, statsButton;
    ImageView           previousButton, nextButton;
    /**
     * Drives blinkRunnable. updateTrackState clears it on every state change and posts again only
     * for TRACKING, and onPause clears it as well.
     */
    Handler             blinkHandler = new Handler();
    ImageView           blinkView;
    View                sheetShade;
    TextView            trackLabel, alertText, fuelText;
    ImageView           trackButton, iconView, fuelIcon, alertIcon;
    TextView skipText;
    /**
     * Method recovered from preferences in onCreate; it is handed to the view model only when the
     * view model holds no method yet.
     */
    NavigationMethod pendingMethod;
    /**
     * Holds the navigation method and the track id. Its method observer is the path through which
     * a method change leads to setup and routing.
     */
    public NavigationViewModel navigationViewModel;
    TextView onRouteBadge;
    TextView            titleText, descriptionText, etaText, distanceText,
                                  arrivalText;
    ImageView arrivalBadge;
    TextView useRouteText;
    View                     eventBanner;
    /**
     * Milliseconds between toggles: with 1000 the tracking indicator is visible for one second and
     * hidden for the next.
     */
    private final int blinkPeriod = 1000;
    Runnable blinkRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The view is shown only when tracking and currently hidden; every other case hides
            // it, so outside TRACKING it settles invisible even though the loop keeps running.
            if (trackController.getState() == TrackController.TrackState.TRACKING &&
                        blinkView.getVisibility() == View.INVISIBLE) {
                blinkView.setVisibility(View.VISIBLE);
            } else {
                blinkView.setVisibility(View.INVISIBLE);
            }
            // Re-posts itself every period; the loop ends only when blinkHandler's callbacks are
            // removed.
            blinkHandler.postDelayed(this, blinkPeriod);
        }
    };
    public StatusWidget               statusWidget;
    public TextView progressText;
    ProgressBar progressBar;
    public TrackController            trackController;
    public GpxTracker                 gpxTracker;
    public SettingsPreferences settingsPreferences;
    public NightModeChecker nightModeChecker;
    public PermissionChecker permissionChecker;
    public PermissionHelper permissionHelper;
    /**
     * Carries both trafficRunnable and fuelRunnable; cancelHandlers clears it along with the other
     * timer handlers.
     */
    Handler trafficHandler = new Handler();
    /**
     * Traffic is requested every 5 minutes; fuel stations near the route are refreshed every 15
     * seconds.
     */
    private final long trafficIntervalMs = TimeUnit.MINUTES.toMillis(5),
                       fuelRefreshMs = TimeUnit.SECONDS.toMillis(15);
    Runnable trafficRunnable = new Runnable()
    {
        // Requests traffic without checking the controller state, unlike the fuel and save loops,
        // then schedules the next request five minutes later.
        private void requestTraffic()
        {
            routeManager.requestTraffic();
            trafficHandler.postDelayed(trafficRunnable, trafficIntervalMs);
        }
        @Override
        public void run()
        {
            // Goes through presenter.whenViewLoaded, so both the request and the re-post wait
            // until the presenter reports the map view loaded.
            presenter.whenViewLoaded(this::requestTraffic);
        }
    };
    Runnable fuelRunnable = new Runnable()
    {
        private void refreshFuel() {
            // Fuel stations are refreshed only while navigation is STARTED, but the next run is
            // scheduled in every state, so the loop continues through pauses until the handlers
            // are cleared.
            if (navigationController.getState() ==
                        NavigationController.ControllerState.STARTED) {
                trafficEventManager.refreshFuelStations();
            }
            trafficHandler.postDelayed(fuelRunnable, fuelRefreshMs);
        }
        @Override
        public void run()
        {
            presenter.whenViewLoaded(this::refreshFuel);
        }
    };
    DistanceConverter                 distanceConverter;
    public TextView feedbackText;
    /**
     * Persists the navigation method and session flags (navigating, tracking, serialized routes,
     * track id) that onCreate and startRouting read to restore a session.
     */
    public NavigationMethodStore       navigationMethodStore;
    public UserPreferences userPreferences;
    public DrawerLayout drawerLayout;
    public TextView statusText;
    /**
     * Carries fuelSearchRunnable and trafficRefreshRunnable; startTimers posts to it only in DRIVE
     * mode.
     */
    Handler fuelHandler = new Handler();
    /**
     * A new fuel search every 90 seconds, and traffic events refreshed every 15 seconds.
     */
    private final long fuelSearchMs = TimeUnit.SECONDS.toMillis(90),
                       trafficRefreshMs  = TimeUnit.SECONDS.toMillis(15);
    Runnable fuelSearchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            presenter.whenViewLoaded(new NavigationPresenter.ViewLoadedListener() {
                @Override
                public void onViewLoaded() {
                    if (navigationController.getState() == NavigationController.ControllerState.STARTED) {
                        // The search runs only while navigation is STARTED; the true argument is
                        // passed to searchFuel as given, and the next search is scheduled whatever
                        // the state.
                        trafficEventManager.searchFuel(true);
                    }
                    fuelHandler.postDelayed(fuelSearchRunnable, fuelSearchMs);
                }
            });
        }
    };
    Runnable trafficRefreshRunnable = new Runnable()
    {
        private void refreshTraffic()
        {
            // Same pattern as the fuel loops: refresh only in STARTED, re-post in every state.
            if (navigationController.getState() == NavigationController.ControllerState.STARTED) {
                trafficEventManager.refreshTrafficEvents();
            }
            fuelHandler.postDelayed(trafficRefreshRunnable, trafficRefreshMs);
        }

        @Override
        public void run()
        {
            presenter.whenViewLoaded(this::refreshTraffic);
        }
    };

    /**
     * Runs mapThemeRunnable once a minute; showMapThemeDialog clears and posts it again so a new
     * theme choice applies at once.
     */
    Handler mapThemeHandler = new Handler();
    private final long mapThemeIntervalMs = TimeUnit.MINUTES.toMillis(1);
    /**
     * Null until setupDrawer creates it, which is why collapseSheet, expandSheet, onBackPressed
     * and refreshLayout check it before use.
     */
    BottomSheetBehavior bottomSheetBehavior;


    Runnable mapThemeRunnable = new Runnable()
    {
        private void applyMapTheme()
        {
            // The stored preference is an ordinal into MapTheme.values(). ALWAYS_DAY and
            // ALWAYS_NIGHT force the scheme; any other theme decides day or night from the current
            // location.
            switch (MapTheme.values()[settingsPreferences.getMapTheme().get()])
            {
                // The first argument to applyMapScheme and setRealisticMode is whether navigation
                // is running (state not STOPPED); the second is the night flag, false here.
                case ALWAYS_DAY:
                    ((NavigationMapController) presenter).applyMapScheme(navigationController.getState() !=
                                                                                 NavigationController.ControllerState.STOPPED,
                            false);
                    navigationController.setRealisticMode(navigationController.getState() != NavigationController.ControllerState.STOPPED,
                            false);
                    updateNightMode(false);
                    mapThemeHandler.postDelayed(mapThemeRunnable, mapThemeIntervalMs);
                    break;
                case ALWAYS_NIGHT:
                    ((NavigationMapController) presenter).applyMapScheme(navigationController.getState() !=
                                                                                 NavigationController.ControllerState.STOPPED,
                            true);
                    navigationController.setRealisticMode(navigationController.getState() != NavigationController.ControllerState.STOPPED,
                            true);
                    updateNightMode(true);
                    mapThemeHandler.postDelayed(mapThemeRunnable, mapThemeIntervalMs);
                    break;
                default:
                    // The location arrives through a callback. The theme is applied and the next
                    // run scheduled only when the location is non-null, so a null location ends
                    // the loop until something posts mapThemeRunnable again.
                    locationProvider.requestLocation(new LocationProvider.LocationCallback()
                    {
                        @Override
                        public void onLocation(Location location)
                        {
                            if (location != null)
                            {
                                // nightModeChecker decides day or night for this location; the
                                // same flag goes to the map scheme, the realistic view mode and
                                // the track icons.
                                boolean night = nightModeChecker.isNight(location);

                                ((NavigationMapController) presenter).applyMapScheme(navigationController.getState() !=
                                                                                             NavigationController.ControllerState.STOPPED,
                                        night);

                                navigationController.setRealisticMode(navigationController.getState() !=
                                                                              NavigationController.ControllerState.STOPPED,
                                        night);

                                updateNightMode(night);
                                mapThemeHandler.postDelayed(mapThemeRunnable, mapThemeIntervalMs);
                            }
                        }
                    });
                    break;
            }

        }

        @Override
        public void run()
        {
            presenter.whenViewLoaded(this::applyMapTheme);
        }
    };
    Handler saveHandler = new Handler();
    private final long saveIntervalMs = TimeUnit.SECONDS.toMillis(20);
    /**
     * Every 20 seconds saves route progress while navigation is STARTED; onPause also saves when
     * the last save is more than 15 seconds old.
     */
    Runnable saveRunnable = new Runnable()
    {
        private void saveProgress()
        {
            if (navigationController.getState() == NavigationController.ControllerState.STARTED) {
                routeManager.saveProgress();
            }
            saveHandler.postDelayed(saveRunnable, saveIntervalMs);
        }

        @Override
        public void run()
        {
            presenter.whenViewLoaded(this::saveProgress);
        }
    };
    /**
     * Registered in onCreate for both screen-on and screen-off broadcasts and unregistered in
     * onDestroy. It pauses guidance only when pause-on-screen-off is enabled and the controller is
     * STARTED in NAVIGATING mode.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (settingsPreferences.getNavigationPauseScreenOff().get() &&
                        navigationController.getState() == NavigationController.ControllerState.STARTED &&
                        navigationController.getMode() ==
                                NavigationController.NavigationMode.NAVIGATING) {
                boolean screenOff = false;
                // Before KITKAT_WATCH the broadcast action itself decides; from that level on
                // PowerManager.isInteractive decides, so a screen-on broadcast finds the device
                // interactive and does nothing.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                    screenOff = intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF);
                } else {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        if (!pm.isInteractive()) {
                            screenOff = true;
                        }
                    }
                }

                if (screenOff) {
                    navigationController.pauseNavigation(true);
                    // showAutoPauseNotification is gated by navigationPauseScreenOffInfo, so it does not
                    // repeat on every screen-off.
                    if (!settingsPreferences.getNavigationPauseScreenOffInfo().get()) {
                        navigationController.showAutoPauseNotification();
                        settingsPreferences.getNavigationPauseScreenOffInfo().put(true);
                    }
                }
            }
        }
    };
    /**
     * Index into routeManager.getRoutePoints() of the waypoint the skip sheet shows. Skipping uses
     * it, previous and next keep it between 1 and size minus 1, and hiding the sheet resets it to
     * 0.
     */
    public int routePointIndex = 0;
    /**
     * Shown until the map has loaded.
     */
    public LinearLayout mapLoader;
    FrameLayout bottomSheetTabMode;
    /**
     * Set from the launching intent: the route is then simulated instead of navigated.
     */
    boolean debugMode = false;
    public LocationPermissions locationPermissions;
    /**
     * Planning request: not a navigation request and not a first pass, it shows the calculating
     * notification and on completion refreshes the layout.
     */
    RouteManager.RouteRequest calculatingRequest = new RouteManager.RouteRequest()
    {
        @Override
        public boolean isFirstPass()
        {
            return false;
        }
        @Override
        public boolean isNavigation()
        {
            return false;
        }
        @Override
        public int getNotificationId()
        {
            return R.string.calculating_route;
        }
        @Override
        public void onRouteFinished(RoutingError error, boolean silent)
        {
            // The layout refresh runs for every result, errors included, so the planning views
            // reflect whatever route the manager now holds.
            refreshLayout();
            if (!silent)
            {
                if (navigationController.getState() != NavigationController.ControllerState.STOPPED &&
                            !(navigationMethod instanceof RouteWaypointsNavigationMethod))
                {

                    if (error == RoutingError.ROUTING_CANCELLED)
                    {
                    }
                    else
                    {
                    }
                }
            }
        }
    };
    /**
     * Navigation request without auto-start: its result goes to handleRouteResult with
     * autoNavigate false, and the silent flag from the route manager becomes the third argument.
     */
    RouteManager.RouteRequest routeRequest = new RouteManager.RouteRequest()
    {
        @Override
        public boolean isFirstPass()
        {
            return false;
        }

        @Override
        public boolean isNavigation()
        {
            return true;
        }

        @Override
        public int getNotificationId()
        {
            return R.string.calculating_route;
        }

        @Override
        public void onRouteFinished(RoutingError error, boolean silent)
        {
            handleRouteResult(error, false, silent);
        }
    };
    /**
     * Enqueued by requestRoute when startTracking is set. It differs from routeRequest in the
     * preparing notification and in passing autoNavigate true, so a stopped controller starts
     * guidance once the route is ready.
     */
    RouteManager.RouteRequest preparingRequest = new RouteManager.RouteRequest()
    {
        @Override
        public boolean isFirstPass()
        {
            return false;
        }

        @Override
        public boolean isNavigation()
        {
            return true;
        }

        @Override
        public int getNotificationId()
        {
            return R.string.preparing_navigation;
        }

        @Override
        public void onRouteFinished(RoutingError error, boolean silent)
        {
            handleRouteResult(error, true, silent);
        }
    };
    /**
     * Used in guidance mode; the only request here reporting isFirstPass true, and it shows the
     * recalculating notification.
     */
    RouteManager.RouteRequest recalculateRequest = new RouteManager.RouteRequest()
    {
        @Override
        public boolean isFirstPass()
        {
            return true;
        }

        @Override
        public boolean isNavigation()
        {
            return true;
        }

        @Override
        public int getNotificationId()
        {
            return R.string.recalculating_route;
        }
        @Override
        public void onRouteFinished(RoutingError error, boolean silent)
        {
            handleRouteResult(error, false, silent);
        }
    };
    /**
     * Holds the auto-skip timer posted by showRoutePointInfo; the sheet's hidden callback removes
     * it so a dismissed sheet does not skip later.
     */
    Handler skipHandler = new Handler();

    /**
     * Runs when the auto-skip delay ends. It skips to routePointIndex before hiding because the
     * hidden callback resets routePointIndex to 0. A finishing activity, a missing sheet or an
     * already hidden sheet does nothing.
     */
    private void collapseSheet()
    {
        if(!isFinishing())
        {
            if (bottomSheetBehavior != null)
            {
                if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN)
                {
                    skipToRouteIndex(routePointIndex);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        }
    }

    /**
     * Common completion for navigation requests. The third argument, the request's silent flag or
     * true from finishRouting, marks the route as usable: a running controller then takes the new
     * traveled route, or a stopped one starts guidance when autoNavigate is set. When it is false
     * and navigation is running, navigation stops.
     */
    private void handleRouteResult(RoutingError error,
                                   boolean autoNavigate,
                                   boolean isReady)
    {
        refreshLayout();
        presenter.whenViewLoaded(new NavigationPresenter.ViewLoadedListener() {
            @Override
            public void onViewLoaded() {
                // While stopped, the map zooms to the traveled route so the whole route is in view
                // after planning.
                MapRoute mapRoute = routeManager.getTraveledRoute();
                if (mapRoute != null &&
                            navigationController.getState() == NavigationController.ControllerState.STOPPED)
                {
                    GeoBoundingBox boundingBox =
                            mapRoute.getRoute().getBoundingBox();

                    // Adds 30% of the box diagonal through the second expand argument only: a
                    // diagonal of 10000 gives 3000, while the first argument stays 0.
                    float fudge = (float) (boundingBox.getTopLeft().distanceTo(boundingBox.getBottomRight()) * 0.3);

                    boundingBox.expand(0f, fudge);
                    ((NavigationMapController)presenter).map.zoomTo(boundingBox, Map.Animation.LINEAR, -1.0f);
                }
            }
        });

        if (isReady)
        {
            if (navigationController.getState() != NavigationController.ControllerState.STOPPED)
            {
                // Audio stops before the running guidance moves to the new route; the sheet is
                // then hidden and the guidance and track views refreshed for it.
                navigationController.stopAudio();
                navigationController.setRoute(routeManager.getTraveledRoute().getRoute());
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                navigationController.updateNavigationUi();
                updateTrackState(trackController.getState());
            }
            else if (autoNavigate)
            {
                // Starting is queued through whenViewLoaded like the zoom above, so it follows the
                // view being loaded.
                presenter.whenViewLoaded(new NavigationPresenter.ViewLoadedListener() {
                    @Override
                    public void onViewLoaded() {
                        navigationController.startNavigation();
                    }
                });

            }
        }

        // A result that is not ready ends running guidance; false is passed to stopNavigation as
        // given.
        if (!isReady && navigationController.getState() != NavigationController.ControllerState.STOPPED)
        {
            navigationController.stopNavigation(false);
        }
    }

    /**
     * Expands the sheet when it exists and refreshes the layout, which hides the overview button
     * while the sheet is not hidden.
     */
    private void expandSheet()
    {
        if (bottomSheetBehavior != null)
        {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        refreshLayout();
    }

    /**
     * Turns a chosen search result into a via point. New results are added to history and history
     * results get a fresh added time; then a SEARCH route point is built and inserted.
     */
    private void addSearchResult(SearchResult result)
    {
        navigationController.recenter();
        if (result.getType()
                != SearchResult.ResultType.HISTORY) {
            // The vicinity text contains <br/> separators; they become commas for the stored
            // second line.
            database.addHistoryItem(new HistoryItem(
                    result.getPlaceLink().getTitle(),
                    result.getPlaceLink().getVicinity().replace("<br/>",", "),
                    result.getPlaceLink().getPosition().getLatitude(),
                    result.getPlaceLink().getPosition().getLongitude()
            ));
        }
        else if (result.getType() == SearchResult.ResultType.HISTORY)
        {
            HistoryItem historyItem = result.getHistoryItem();
            historyItem.setAdded(System.currentTimeMillis());
            database.updateHistoryItem(historyItem);
        }
        RoutePoint routePoint;
        // Only HERERESULT reads the place link; any other type, history included, is read from
        // getHistoryItem.
        if (result.getType() == SearchResult.ResultType.HERERESULT)
        {
            routePoint =
                    new RoutePoint(result.getPlaceLink().getPosition().getLatitude(),
                                   result.getPlaceLink().getPosition().getLongitude(), RoutePoint.Type.SEARCH,
                                   result.getPlaceLink().getTitle(),
                                   result.getPlaceLink().getVicinity().replace("<br/>", ", "),
                                   false);
        }
        else
        {
            routePoint =
                    new RoutePoint(result.getHistoryItem().getLatitude(), result.getHistoryItem().getLongitude(),
                            RoutePoint.Type.SEARCH, result.getHistoryItem().getLine1(), result.getHistoryItem().getLine2(),
                            false);
        }
        addRoutePoint(routePoint);
    }

    /**
     * With force true the drawer is closed only if it is open at END; with force false closeDrawer
     * is called whatever its state. Nothing happens while drawerLayout is null.
     */
    private void closeDrawer(boolean force)
    {
        if (drawerLayout != null)
        {
            if (!force || drawerLayout.isDrawerOpen(GravityCompat.END))
            {
                drawerLayout.closeDrawer(GravityCompat.END);
            }
        }
    }

    /**
     * Starts guidance on the current traveled route. Without one it bumps the route version and
     * requests a route, which enqueues calculatingRequest and routeRequest. Nothing happens until
     * the map engine is initialized.
     */
    private void startNavigationRoute(boolean track)
    {
        if (!MapEngine.isInitialized())
        {
            return;
        }

        if (routeManager.getTraveledRoute() != null)
        {
            boolean showDialog = false;
            final boolean addTrack = track;
            // For a waypoint route tied to an event with auto-add tracks, a confirmation dialog
            // replaces the direct start; cancel leaves navigation stopped.
            if (navigationMethod instanceof RouteWaypointsNavigationMethod) {
                if (((RouteWaypointsNavigationMethod) navigationMethod).getRoute() != null) {
                    if (((RouteWaypointsNavigationMethod) navigationMethod).getRoute().getServerEventID() != null) {
                        Integer eventId = ((RouteWaypointsNavigationMethod) navigationMethod).getRoute().getServerEventID();
                        if (eventId != null) {
                            Event e = database.getEventByServerId(eventId);
                            if (e.isAutoAddTracks()) {
                                showDialog = true;
                                new AlertDialog.Builder(this)
                                        .setTitle(R.string.event_autoadd_title)
                                        .setMessage(getString(R.string.event_autoadd_tracklog, e.getName()))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                // The current position marker, if any, becomes the
                                                // start marker before guidance starts, the same
                                                // steps as the direct path below.
                                                if (((NavigationMapController) presenter).getPositionMarker() != null) {
                                                    navigationController.setStartMarker(
                                                            ((NavigationMapController) presenter).getPositionMarker());
                                                }
                                                navigationController.setAddTrack(
                                                        addTrack);
                                                navigationController.startNavigation();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();
                            }
                        }
                    }
                }
            }

            if (!showDialog) {
                if (((NavigationMapController) presenter).getPositionMarker() != null) {
                    navigationController.setStartMarker(((NavigationMapController) presenter).getPositionMarker());
                }
                navigationController.setAddTrack(addTrack);
                navigationController.startNavigation();
            }
        }
        else
        {
            // newRouteVersion makes the method's version differ from routeManager.getRouteId(),
            // which is what requestRoute checks before enqueueing.
            navigationMethod.newRouteVersion();
            navigationViewModel.setMethod(navigationMethod);
            refreshRoute(false, true);
        }
    }

    /**
     * Hides the search container and removes its fragment, so the next showSearch starts from a
     * new fragment.
     */
    private void closeSearch()
    {
        searchWrapper.setVisibility(View.GONE);
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.navSearchWrapper);
        if (frag != null)
        {
            getSupportFragmentManager().beginTransaction()
                                         .remove(frag)
                                         .commit();
        }
    }

    /**
     * Observer of the view model's method. A non-null method replaces the current one and is
     * stored; a serialization failure is ignored. A method not yet set up is set up here, which
     * also starts routing, so each setMethod with an un-setup method leads to routing.
     */
    private void onMethodChanged(NavigationMethod method)
    {
        if (method != null)
        {
            navigationMethod = method;
            try {
                navigationMethodStore.saveMethod(method);
            } catch (JsonProcessingException ignored) {
            }
        }

        // No setup starts while the activity is finishing.
        if(!isFinishing()) {
            if (navigationMethod != null) {
                if (!navigationMethod.isSetup()) {
                    setupNavigationMethod();
                }
            }
        }
    }

    /**
     * Forwards non-null ids from the view model's type data to the GPX tracker; null values are
     * ignored.
     */
    private void onTrackIdChanged(Integer trackId)
    {
        if (trackId != null)
        {
            gpxTracker.setTrackId(trackId);
        }
    }

    /**
     * Hides the soft keyboard only when the input method is accepting text and a view has focus,
     * whose window token the call needs.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            if (imm.isAcceptingText() && getCurrentFocus() != null)
            {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Run once the view is loaded, as queued in onCreate. The route manager is bound and
     * initialized before the navigation controller and traffic manager, then the map is refreshed.
     */
    private void bindControllers()
    {
        routeManager.bind(this);
        routeManager.initialize();

        navigationController.bind(this);
        navigationController.initNavigation();
        trafficEventManager.bind(this);
        ((NavigationMapController) presenter).refreshMap();
    }

    /**
     * Reapplies the current night flag, which redraws the track, play/pause and menu icons for the
     * present track state.
     */
    private void refreshTrackButton()
    {
        updateNightMode(nightMode);
    }

    /**
     * Animator callback: the animated integer runs from 0 to the bar's max over the skip delay.
     */
    private void updateProgress(ValueAnimator animation)
    {
        int progress = ((Integer) animation.getAnimatedValue());
        progressBar.setProgress(progress);
    }

    /**
     * Skip first, then hide: the hidden callback sets routePointIndex back to 0.
     */
    private void onSkipConfirmed(View view)
    {
        skipToRouteIndex(routePointIndex);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Hiding alone cancels: the hidden callback removes the pending auto-skip and resets the
     * index.
     */
    private void onSkipCancelled(View view)
    {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

    }

    /**
     * Presenter subclass that forwards each call to the activity's current presenter, read at call
     * time, so it works once initPresenter has set presenter. setPosition forwards only for
     * free-ride methods, and resumeNavigation only when the controller is not STARTED.
     */
    public class MapEventHandler
            extends NavigationPresenter
    {
        public MapEventHandler(NavigationActivity activity)
        {
            super(activity);
        }

        @Override
        public void setPosition(double lat, double lon)
        {
            Log.d("MRAActivity", "addTrackedpoint() called with: latLng = [" + lat + "," + lon + "]");
            if (activity.navigationMethod != null)
            {
                if (activity.navigationMethod instanceof FreeRideNavigationMethod)
                {
                    activity.presenter.setPosition(lat, lon);
                }
            }
        }

        @Override
        public void startNavigation()
        {
            activity.presenter.startNavigation();
        }

        @Override
        public void setNavigationMethod(NavigationMethod method)
        {
            activity.presenter.setNavigationMethod(method);
        }

        @Override
        public void stopNavigation()
        {
            activity.presenter.stopNavigation();
        }

        @Override
        public void pauseNavigation()
        {
            if (activity != null)
            {
                if (activity.presenter != null)
                {
                    activity.presenter.pauseNavigation();
                }
            }
        }

        @Override
        public void resumeNavigation()
        {
            if (navigationController.getState() !=
                        NavigationController.ControllerState.STARTED)
            {
                activity.presenter.resumeNavigation();
            }
        }

        @Override
        public void recenter()
        {
            activity.presenter.recenter();
        }

        @Override
        public void showOverview()
        {
            activity.presenter.showOverview();
        }

        @Override
        public void showTrack(List<Trackpoint> trackpoints)
        {
            if (activity.navigationMethod != null)
            {
                    activity.presenter.showTrack(trackpoints);
            }
        }
    }

    /**
     * Created with the field initializers, before presenter exists; onCreate calls stopNavigation
     * on it only after initPresenter.
     */
    public MapEventHandler mapEventHandler = new MapEventHandler(this);

    /**
     * Zooms to waypoints 0 through routePointIndex plus the current position. The index must stay
     * below the waypoint count: with routePointIndex 2, three waypoints are framed.
     */
    private void showRouteOverview()
    {
        List<RouteWaypoint> routeWaypoints =
                routeManager.getWaypoints();
        List<GeoCoordinate> coords  = new ArrayList<>();
        for (int i = 0; i <= routePointIndex; i++)
        {
            coords.add(routeWaypoints.get(i).getNavigablePosition());
        }
        if (((NavigationMapController)presenter).getPositionMarker() != null)
        {
            coords.add(((NavigationMapController) presenter).getPositionMarker().getCoordinate());
        }

        GeoBoundingBox gbb = GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(coords);

        // The box grows by half its diagonal in both directions: a diagonal of 4000 adds 2000 to
        // both expand arguments.
        float zoomAdjust =
                (float) (gbb.getTopLeft().distanceTo(gbb.getBottomRight()) * 0.5);
        gbb.expand(zoomAdjust, zoomAdjust);
        ((NavigationMapController)presenter).map.zoomTo(gbb, Map.Animation.LINEAR, 0.0f);
    }

    /**
     * Chooses how to route the current method. A waypoint route with one node is replaced by a
     * destination method with the same avoid settings, and one with no nodes by a free ride; both
     * go through setMethod, whose observer sets up the new method and comes back here. A null
     * method exits to selection with code 4.
     */
    void startRouting()
    {
        if (navigationMethod != null && navigationMethod instanceof RouteWaypointsNavigationMethod && ((RouteWaypointsNavigationMethod) navigationMethod).isSingleNoded())
        {
            RouteAvoidSettings avoidSettings = ((RouteWaypointsNavigationMethod)navigationMethod).getRoute().getPrefs().getAvoid();
            navigationViewModel.setMethod(new DestinationNavigationMethod(navigationMethod.getName(), navigationMethod.getRoutePoints().get(0), navigationMethod.getMode(), avoidSettings.getAvoidHighways(), avoidSettings.getAvoidTollroads(), avoidSettings.getAvoidDirtRoads(), avoidSettings.getAvoidFerries(), avoidSettings.getAvoidTunnels()));
            return;
        }
        if (navigationMethod != null && navigationMethod instanceof RouteWaypointsNavigationMethod && ((RouteWaypointsNavigationMethod) navigationMethod).hasNoNodes())
        {
            navigationViewModel.setMethod(new FreeRideNavigationMethod(navigationMethod.getName(), navigationMethod.getMode()));
            return;
        }

        if (navigationMethod == null)
        {
            exitToSelection(4);
            return;
        }
        navigationViewModel.setMethod(navigationMethod);
        toolbar.setTitle(navigationMethod.getName());
        invalidateOptionsMenu();

        mapEventHandler.setNavigationMethod(navigationMethod);
        updatePedestrianFeatures();
        refreshLayout();
        // noNodes is true when auto-start is on or the method has no route points. It is passed as
        // startTracking, so requestRoute uses preparingRequest, and it also starts location
        // updates below.
        boolean noNodes = navigationController.isAutoStart() || navigationMethod.getRoutePoints().size() == 0;
        presenter.whenViewLoaded(new NavigationPresenter.ViewLoadedListener() {
            @Override
            public void onViewLoaded() {
                // A route is requested when there is nothing stored to restore: a waypoint method
                // with an empty stored map route, or any method with an empty stored navigation
                // route. Otherwise the stored navigation is restored.
                if ((navigationMethod instanceof RouteWaypointsNavigationMethod &&
                    (navigationMethodStore.getPreferences().getMapRouteSerialized().get() == null || navigationMethodStore.getPreferences().getMapRouteSerialized().get().equals(""))) ||
                    navigationMethodStore.getPreferences().getNavRouteSerialized().get() == null || navigationMethodStore.getPreferences().getNavRouteSerialized().get().equals(""))
                {
                    loadRoutePoints();
                    requestRoute(false, true, noNodes);
                }
                else
                {
                    routeManager.restoreNavigation(noNodes);
                }
            }
        });


        if  (noNodes && !locationProvider.isTracking())
        {
            locationProvider.startUpdates();
        }
    }

    /**
     * Shows the manager's current traffic event while STARTED, placed at the first point of its
     * first affected road element, or at the center of the affected area when that geometry is
     * missing.
     */
    void showTrafficEvent()
    {
        if (navigationController.getState() == NavigationController.ControllerState.STARTED) {
            TrafficEvent trafficEvent = trafficEventManager.getTrafficEvent();
            if (trafficEvent != null) {
                GeoCoordinate coords = null;
                if (trafficEvent.getAffectedRoadElements() != null && trafficEvent.getAffectedRoadElements().size() > 0) {
                    RoadElement re = trafficEvent.getAffectedRoadElements().get(0);
                    if (re != null) {
                        if (re.getGeometry() != null && re.getGeometry().size() > 0)
                            coords = re.getGeometry().get(0);
                    }
                }
                showTrafficEventInfo(trafficEvent, coords != null ? coords : trafficEvent.getAffectedArea().getCenter());
            }
        }

    }

    /**
     * Opens the current fuel station as a search result with the FUEL category icon, only while
     * STARTED.
     */
    void showFuelStation()
    {
        if (navigationController.getState() == NavigationController.ControllerState.STARTED) {
            SearchResult result = trafficEventManager.getFuelStation();
            if (result != null)
                showSearchResult(result, ExploreCategory.FUEL);
        }
    }

    /**
     * The track button first starts a new track; once a track exists it opens or closes the track
     * menu. The icons are then redrawn for the new state.
     */
    void toggleMenu()
    {
        if (trackController.getState() == TrackController.TrackState.NOT_STARTED) {
            menuLayout.setVisibility(View.GONE);
            trackController.startNewTrack();
        } else {
            if (menuLayout.getVisibility() == View.VISIBLE) {
                menuLayout.setVisibility(View.GONE);
            } else {
                menuLayout.setVisibility(View.VISIBLE);
            }
        }

        refreshTrackButton();
    }

    /**
     * Opens the drawer only while navigation is STARTED and the drawer is closed, saving progress
     * first in NAVIGATING mode; otherwise it closes the drawer.
     */
    void toggleDrawer()
    {
        if (navigationController.getState() == NavigationController.ControllerState.STARTED && !drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.openDrawer(GravityCompat.END);
            if (navigationController.getMode() ==
                        NavigationController.NavigationMode.NAVIGATING)
            {
                routeManager.saveProgress();
            }
        } else {
            closeDrawer(false);
        }
    }

    /**
     * Closes the drawer, then pauses with the same call the screen-off receiver uses.
     */
    void pauseFromMenu()
    {
        closeDrawer(false);
        navigationController.pauseNavigation(true);
    }


    void resumeFromMenu()
    {
        navigationController.resumeNavigation();
    }

    void recenterFromMenu()
    {
        navigationController.recenter();
    }

    /**
     * A forced close only closes an open drawer. No sheet is shown once the activity is finishing.
     */
    void showRouteSettings()
    {
        closeDrawer(true);
        if(!isFinishing()) {
            RouteSettingsSheetInjected routeSettingsSheet =
                    new RouteSettingsSheetInjected();
            routeSettingsSheet.show(getSupportFragmentManager(), routeSettingsSheet.getTag());
        }
    }

    /**
     * With no via points a message shows for 1500 ms; with one, it is skipped at once; with
     * several, the skip sheet opens at index 1 so the user can step through waypoints with
     * previous and next before confirming.
     */
    void skipWaypoint()
    {
        closeDrawer(false);
        int viaPoints = routeManager.getViaCount();

        if (viaPoints <= 0)
        {
            statusWidget.showMessage(R.string.ian_quickactions_skip_nothing, false, 1500);
        }
        else if (viaPoints == 1)
        {
            skipToRouteIndex(1);
        }
        else
        {
            routePointIndex = 1;
            showRoutePointInfo(routeManager.getRoutePoints().get(1), true);
        }
    }

    /**
     * Drops the waypoints before index in the route manager, resets the route comparison, bumps
     * the route version and requests a guidance route; index 1 skips just the next waypoint. The
     * method is pushed to the view model so its observer stores the new version.
     */
    public void skipToRouteIndex(int index)
    {
        routeManager.skipWaypoints(index);
        navigationController.resetComparison();
        navigationMethod.newRouteVersion();
        navigationViewModel.setMethod(navigationMethod);
        // guidanceMode true and firstPass false: requestRoute enqueues recalculateRequest alone.
        refreshRoute(true, false);
    }

    /**
     * Unlike skipWaypoint, several via points do not open the picker; the next one is skipped
     * straight away.
     */
    void skipNextWaypoint()
    {
        closeDrawer(false);
        int viaPoints = routeManager.getViaCount();

        if (viaPoints <= 0)
        {
            statusWidget.showMessage(R.string.ian_quickactions_skip_nothing, false, 1500);
        }
        else
        {
            skipToRouteIndex(1);
        }
    }

    void openSettings()
    {
        closeDrawer(false);
        settingsNavigator.openSettings();
    }

    /**
     * Hides the status widget and completes with a ready result, so noNodes acts as autoNavigate
     * and decides whether a stopped controller starts guidance.
     */
    public void finishRouting(boolean noNodes)
    {
        statusWidget.setVisibility(View.GONE);
        handleRouteResult(RoutingError.NONE, noNodes, true);
    }

    /**
     * Walking shows all pedestrian map features and any other mode shows none; applied once the
     * view is loaded.
     */
    public void updatePedestrianFeatures()
    {
        if (navigationMethod != null) {
                presenter.whenViewLoaded(new NavigationPresenter.ViewLoadedListener() {
                    @Override
                    public void onViewLoaded() {
                        if (navigationMethod.getMode() == Route.Mode.WALK) {
                            ((NavigationMapController) presenter).map
                                    .setPedestrianFeaturesVisible(
                                            EnumSet.allOf(Map.PedestrianFeature.class));
                        } else {
                            ((NavigationMapController) presenter).map
                                    .setPedestrianFeaturesVisible(EnumSet.noneOf(Map.PedestrianFeature.class));
                        }
                    }
                });
        }
    }

    /**
     * Installs the toolbar, drawer listener, search close button and bottom sheet. The drawer is
     * usable only while navigation is STARTED: opening it in another state closes it again, and
     * closing it relocks it.
     */
    public void setupDrawer()
    {
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The drawer's status bar background is set only from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            drawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this,
                    R.color.colorPrimaryDarkTinted));
        }

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerStateChanged(int newState)
            {
            }

            @Override
            public void onDrawerSlide(View view, float slideOffset)
            {
            }

            @Override
            public void onDrawerOpened(View view)
            {
                if (navigationController.getState() == NavigationController.ControllerState.STARTED)
                {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                else
                {
                    closeDrawer(false);
                }
            }

            @Override
            public void onDrawerClosed(View view)
            {
                if (navigationController.getState() == NavigationController.ControllerState.STARTED)
                {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                else
                {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        });

        drawerLayout.setDrawerLockMode(navigationController.getState() ==
        NavigationController.ControllerState.STARTED ? DrawerLayout
                .LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        searchCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                closeSearch();
            }
        });
        // Enables animation of the bottom bar's layout changes, not only of children appearing and
        // disappearing.
        bottomBar.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        bottomSheetBehavior.setHideable(true);
        // The sheet starts hidden; the show methods expand it.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onSlide(View bottomSheet, float slideOffset)
            {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState)
            {
                if (newState == BottomSheetBehavior.STATE_HIDDEN)
                {
                    // updatedText is made visible only by showTrafficEventInfo, so hiding a
                    // traffic sheet leaves the map where it is while other sheets recenter.
                    if (updatedText.getVisibility() != View.VISIBLE)
                    {
                        navigationController.recenter();
                    }
                    ((NavigationMapController)presenter).removeRouteMarker();
                    refreshLayout();
                    sheetShade.setVisibility(View.GONE);
                    navigationController.resetComparison();
                    // Resets the skip state: index back to 0 and any pending auto-skip removed.
                    routePointIndex = 0;
                    skipHandler.removeCallbacksAndMessages(null);
                }
                else
                {
                    sheetShade.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Waypoint routes start at the start location's index: with 10 points and index 3 the manager
     * gets points 3 to 9. subList is a view over the method's list.
     */
    public void loadRoutePoints()
    {
        if (navigationMethod instanceof RouteWaypointsNavigationMethod) {
            routeManager.setRoutePoints(
                    navigationMethod.getRoutePoints().subList(((RouteWaypointsNavigationMethod) navigationMethod).getStartLocation().getIndex(), navigationMethod.getRoutePoints().size()));
        }
        else
        {
            routeManager.setRoutePoints(navigationMethod.getRoutePoints());
        }
    }

    void goBack()
    {
        onBackPressed();
    }

    /**
     * Moves the skip sheet forward, capped at the last point: with 4 points and index 3, next
     * stays 3 and the same point is shown again. With fewer than 2 points nothing happens, since
     * next must be at least 1.
     */
    void nextRoutePoint()
    {
        List<RoutePoint> routePoints = routeManager.getRoutePoints();
        int next = Math.min(routePoints.size() - 1, routePointIndex + 1);
        if (next >= 1 && next <= routePoints.size() - 1)
        {
            routePointIndex = next;
            showRoutePointInfo(routePoints.get(next), true);
        }
    }

    /**
     * Moves back but not below 1: from index 1 the same point is shown again. Nothing happens when
     * the list has fewer than 2 points.
     */
    void previousRoutePoint()
    {
        int previous = Math.max(1, routePointIndex - 1);
        List<RoutePoint> routePoints = routeManager.getRoutePoints();
        if (previous >= 1 && previous <= routePoints.size() - 1)
        {
            routePointIndex = previous;
            showRoutePointInfo(routePoints.get(previous), true);
        }
    }

    /**
     * Inserts a via point, bumps the route version and requests a guidance route
     * (recalculateRequest), pushing the method to the view model as skipToRouteIndex does.
     */
    public void addRoutePoint(RoutePoint point)
    {
            routeManager.insertViaPoint(point);
            navigationMethod.newRouteVersion();
            navigationViewModel.setMethod(navigationMethod);
            refreshRoute(true, false);
    }

    /**
     * Fills the sheet for a tapped map marker. The previous route marker is removed first; a
     * marker with neither title nor description stops there without opening the sheet.
     */
    public void showMarkerInfo(MapMarker marker)
    {
        if (marker == null)
        {
            return;
        }

        ((NavigationMapController)presenter).removeRouteMarker();
        if ((marker.getTitle() == null || marker.getTitle().equals("")) && (marker.getDescription() == null || marker.getDescription().equals("")))
        {
            return;
        }

        if (marker.getIcon() != null)
        {
            // Glide loads the marker's bitmap into the icon view asynchronously.
            Glide.with(this).load(marker.getIcon().getBitmap()).into(iconView);
        }

        if (marker.getTitle() != null && !marker.getTitle().equals("")) {
            titleText.setText(marker.getTitle());
        } else {
            titleText.setText("");
        }

        if (marker.getDescription() == null || marker.getDescription().equals(""))
        {
            descriptionText.setVisibility(View.GONE);
        }
        else
        {
            descriptionText.setText(marker.getDescription());
            descriptionText.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        skipText.setVisibility(View.GONE);
        previousButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        onRouteBadge.setVisibility(View.GONE);

        subdescriptionText.setVisibility(View.GONE);
        updatedText.setVisibility(View.GONE);

        confirmButton.setVisibility(View.GONE);
        pointActionButton.setVisibility(View.VISIBLE);
        dismissButton.setVisibility(View.GONE);
        // recenter runs before the center change queued below, which puts the marker in the middle
        // at zoom 16.
        navigationController.recenter();
        presenter.whenViewLoaded(new NavigationPresenter.ViewLoadedListener() {
            @Override
            public void onViewLoaded() {
                ((NavigationMapController) presenter).map.setCenter(
                        marker.getCoordinate(),
                        Map.Animation.LINEAR,16.0, 0, 0);
            }
        });
        expandSheet();
    }

    /**
     * Route request without start-tracking: guidance mode gives recalculateRequest, otherwise
     * routeRequest, plus calculatingRequest when planning or on a first pass.
     */
    public void refreshRoute(boolean guidanceMode, boolean start)
    {
        requestRoute(guidanceMode, start, false);
    }

    /**
     * Fills the sheet for a traffic event at the given coordinate; nothing happens when either is
     * null. warn marks an event on the traveled route, which shows the on-route badge.
     */
    public void showTrafficEventInfo(TrafficEvent trafficEvent, GeoCoordinate coordinate)
    {
        if (trafficEvent == null || coordinate == null)
        {
            return;
        }
        ((NavigationMapController)presenter).removeRouteMarker();
        boolean warn = false;
        if (routeManager.getTraveledRoute() != null &&
                    routeManager.getTraveledRoute().getRoute() != null) {
            warn = trafficEvent.isOnRoute(
                    routeManager.getTraveledRoute().getRoute());
        }

        Bitmap icon = TrafficEventSheet.getOnRouteIcon(this, trafficEvent);
        Bitmap warningIcon = TrafficEventSheet.getOffRouteIcon(this, trafficEvent);

        // Icon rule: on route uses the on-route icon, falling back to the off-route one when it is
        // null; off route uses the off-route icon when present, else the on-route one.
        if ((warn && icon == null) || (!warn && warningIcon != null))
        {
            icon = warningIcon;
        }

        iconView.setImageBitmap(icon);

        progressBar.setVisibility(View.GONE);
        skipText.setVisibility(View.GONE);
        // Spring's StringUtils.capitalize upper-cases the first character only.
        titleText.setText(org.springframework.util.StringUtils.capitalize(trafficEvent.getEventText()));
        String description = TrafficEventSheet.formatAffectedStreets(trafficEvent);

        if (description != null)
        {
            descriptionText.setText(description);
            descriptionText.setVisibility(View.VISIBLE);
        }
        else
        {
            descriptionText.setVisibility(View.GONE);
        }
        previousButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        onRouteBadge.setVisibility(warn ? View.VISIBLE : View.GONE);
        description = TrafficEventSheet
                .formatActivationTime(this, trafficEvent);
        if (description != null)
        {
            subdescriptionText.setText(description);
            subdescriptionText.setVisibility(View.VISIBLE);
        }
        else
        {
            subdescriptionText.setVisibility(View.GONE);
        }
        description = TrafficEventSheet.formatUpdateTime(trafficEvent);
        if (description != null)
        {
            // The sheet's hidden callback checks this view's visibility to decide whether to
            // recenter.
            updatedText.setText(getString(R.string.traffic_updated, description));
            updatedText.setVisibility(View.VISIBLE);
        }
        else
        {
            updatedText.setVisibility(View.GONE);
        }

        final GeoCoordinate coords = coordinate;
        confirmButton.setVisibility(View.GONE);
        pointActionButton.setVisibility(View.VISIBLE);
        dismissButton.setVisibility(View.GONE);
        navigationController.recenter();
        presenter.whenViewLoaded(new NavigationPresenter.ViewLoadedListener() {
            @Override
            public void onViewLoaded() {
                ((NavigationMapController) presenter).map.setCenter(
                        coords,
                        Map.Animation.LINEAR,12.0, 0, 0);
            }
        });
        // The map marker is added only when an icon is available.
        if (icon != null)
        {
            ((NavigationMapController) presenter).showMarker(icon, -1, coordinate.getLatitude(), coordinate.getLongitude());
        }
        expandSheet();
    }

    public void requestRoute(boolean guidanceMode, boolean firstPass, boolean startTracking)
    {
        // Enqueue only when the route id no longer matches the method's route version, or the
        // route this phase needs is missing. Planning (not guidance, or first pass) needs
        // getPlannedRoute() for waypoint routes and getTraveledRoute() for other methods. Guidance or
        // start-tracking needs getTraveledRoute(). Otherwise the current route is kept.
        if ((routeManager.getRouteId() !=
                navigationMethod.getRouteVersion()) ||
                (((!guidanceMode || firstPass) &&
                          ((navigationMethod instanceof RouteWaypointsNavigationMethod) &&
                           routeManager.getPlannedRoute() == null)) ||
                 ((!guidanceMode || firstPass) && !(navigationMethod instanceof RouteWaypointsNavigationMethod) &&
                          routeManager.getTraveledRoute() == null)) ||
                 ((guidanceMode || startTracking) && routeManager.getTraveledRoute() == null))
        {
            // Requests are queued after the view is loaded, each at most once: containsRequest
            // keeps a repeated call from queueing the same request twice.
            presenter.whenViewLoaded(new NavigationPresenter.ViewLoadedListener() {
                @Override
                public void onViewLoaded() {
                    // Planning or a first pass also queues calculatingRequest, whose completion
                    // refreshes the layout.
                    if (!guidanceMode || firstPass)
                    {
                        if (!routeManager.containsRequest(calculatingRequest))
                        {
                            routeManager.enqueue(calculatingRequest);
                        }
                    }

                    // Exactly one navigation request follows: recalculate in guidance mode,
                    // preparing when startTracking is set, else the plain route request.
                    if (guidanceMode)
                    {
                        if (!routeManager.containsRequest(recalculateRequest))
                        {
                            routeManager.enqueue(recalculateRequest);
                        }
                    }
                    else if (startTracking)
                    {
                        if (!routeManager.containsRequest(preparingRequest))
                        {
                            routeManager.enqueue(preparingRequest);
                        }
                    }
                    else
                    {
                        if (!routeManager.containsRequest(routeRequest))
                        {
                            routeManager.enqueue(routeRequest);
                        }
                    }
                }
            });
        }
    }

    public void onTrafficEventClicked(TrafficEventObject trafficEventObject)
    {
        // Map taps on traffic objects open the traffic sheet at the object's own coordinate.
        if (trafficEventObject != null)
        {
            showTrafficEventInfo(trafficEventObject.getTrafficEvent(), trafficEventObject.getCoordinate());
        }

    }

    /**
     * Fills the sheet for a search result with an Add button; nothing happens for a null result.
     * The icon is the history icon for no category or NONE, else the category's icon.
     */
    public void showSearchResult(SearchResult result, ExploreCategory category)
    {
        if (result == null)
        {
            return;
        }
        ((NavigationMapController)presenter).removeRouteMarker();
        int icon =
                category == null || category == ExploreCategory.NONE ? R.drawable.ic_search_explore_history :
                        ExploreCategory.getIconResource(category);
        iconView.setImageResource(icon);
        progressBar.setVisibility(View.GONE);
        skipText.setVisibility(View.GONE);
        descriptionText.setVisibility(View.VISIBLE);
        if (result.getType()
                == SearchResult.ResultType.HERERESULT)
        {
            titleText.setText(result.getPlaceLink().getTitle());
            descriptionText.setText(result.getPlaceLink().getVicinity().replace("<br/>",", "));
        }
        else
        {
            titleText.setText(result.getHistoryItem().getLine1());

            descriptionText.setText(result.getHistoryItem().getLine2());
        }
        previousButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        onRouteBadge.setVisibility(View.GONE);
        subdescriptionText.setVisibility(View.GONE);


        updatedText.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText(R.string.add);
        final SearchResult searchResult = result;
        // Add turns the result into a via point and hides the sheet; the listener is replaced each
        // time the confirm button is reused by another sheet.
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addSearchResult(searchResult);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        pointActionButton.setVisibility(View.VISIBLE);
        dismissButton.setVisibility(View.GONE);
        GeoCoordinate coordinate;

        if (result.getType()
                == SearchResult.ResultType.HERERESULT)
        {
            coordinate =
            new GeoCoordinate(result.getPlaceLink().getPosition().getLatitude(),
                                     result.getPlaceLink().getPosition().getLongitude());
        }
        else
        {
            coordinate =
            new GeoCoordinate(result.getHistoryItem().getLatitude(),
                                     result.getHistoryItem().getLongitude());
        }
        navigationController.recenter();

        final GeoCoordinate resultCoordinate = coordinate;
        // Frames the result together with the current position, expanded by 40% of the diagonal in
        // both directions: a diagonal of 5000 adds 2000.
        presenter.whenViewLoaded(new NavigationPresenter.ViewLoadedListener() {
            @Override
            public void onViewLoaded() {
                List<GeoCoordinate> coords  = new ArrayList<>();
                coords.add(resultCoordinate);
                if (((NavigationMapController)presenter).getPositionMarker() != null)
                {
                    coords.add(((NavigationMapController) presenter).getPositionMarker().getCoordinate());
                }

                GeoBoundingBox gbb = GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(coords);

                float zoomAdjust =
                        (float) (gbb.getTopLeft().distanceTo(gbb.getBottomRight()) * 0.4);
                gbb.expand(zoomAdjust, zoomAdjust);
                ((NavigationMapController) presenter).map.zoomTo(gbb, Map.Animation.LINEAR, 0.0f);
            }
        });

        ((NavigationMapController)presenter).showMarker(null, icon, coordinate.getLatitude(), coordinate.getLongitude());
        expandSheet();
    }

    /**
     * Must run before anything reads presenter; onCreate calls it right after setContentView.
     */
    void initPresenter()
    {
        presenter = new NavigationMapController(this);
    }

    /**
     * Fills the sheet for a waypoint to skip to. next true is the manual picker with previous and
     * next arrows, OK and a map overview. next false is the automatic prompt: a progress bar fills
     * over 10 seconds, then collapseSheet skips unless the sheet is dismissed first.
     */
    public void showRoutePointInfo(RoutePoint point, boolean next)
    {
        if (point == null)
        {
            return;
        }
        final long delay = TimeUnit.SECONDS.toMillis(10);
        // The icon comes from the route manager for this point and its number.
        Glide.with(this).load(routeManager.getWaypointIcon(point, point.getNumber())).into(iconView);

        if (point.getName() == null || point.getName().equals(""))
        {
            titleText.setText(R.string.ian_editor_list_name_generic);
        }
        else
        {
            titleText.setText(point.getName());
        }
        descriptionText.setVisibility(View
                                              .GONE);
        ValueAnimator animator = null;
        if (!next)
        {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            animator = ValueAnimator.ofInt(0, progressBar.getMax());
            animator.setDuration(delay);
            animator.addUpdateListener(animation -> updateProgress(animation));
        }
        else
        {
            progressBar.setVisibility(View.GONE);
        }


        skipText.setVisibility(View.VISIBLE);
        skipText.setText(next ? R.string.ian_quickactions_skip_question : R.string.ian_quickactions_skip_auto);
        // In picker mode previous is invisible at index 1 or below and next is invisible once the
        // index reaches the via count; both are gone in automatic mode. With 3 via points and
        // index 3, only previous shows.
        previousButton.setVisibility(next ? routePointIndex <= 1 ? View.INVISIBLE : View.VISIBLE :
                View.GONE);
        nextButton.setVisibility(next ? routePointIndex < routeManager.getViaCount() ? View.VISIBLE :
                View.INVISIBLE :
                View.GONE);
        onRouteBadge.setVisibility(View.GONE);
        subdescriptionText.setVisibility(View.GONE);
        updatedText.setVisibility(View.GONE);

        confirmButton.setVisibility(next ? View.VISIBLE : View.GONE);
        confirmButton.setText(R.string.ok);
        confirmButton.setOnClickListener(view -> onSkipConfirmed(view));
        pointActionButton.setVisibility(next ? View.VISIBLE : View.GONE);
        // Automatic mode offers only the dismiss button, which hides the sheet and so cancels the
        // auto-skip.
        dismissButton.setVisibility(next ? View.GONE : View.VISIBLE);
        dismissButton.setOnClickListener(view -> onSkipCancelled(view));
        if (next)
        {
            navigationController.recenter();
            presenter.whenViewLoaded(() -> showRouteOverview());
        }

        if (!next)
        {
            skipHandler.postDelayed(() -> collapseSheet(), delay);
        }
        expandSheet();
        // animator is non-null exactly when next is false, so it starts here once the sheet has
        // been expanded.
        if (!next)
        {
            animator.start();
        }
    }

    /**
     * setupMethod prepares the method with this activity before routing starts; onMethodChanged
     * calls this for methods not yet set up.
     */
    void setupNavigationMethod()
    {
        navigationMethod.setupMethod(this);
        startRouting();
    }

    /**
     * Starts or resumes a session log when HERE logging is enabled and none has started; otherwise
     * raw logging is cleared. The latest stored log is resumed when its route id matches the
     * current waypoint route's server id, or is 0 for a route without a server id.
     */
    public void logSession()
    {
        if (settingsPreferences.getHereLoggingEnabled().get() && !sessionLogStarted) {
            SessionLog log = database.getLatestSessionLog();
            boolean resume = false;
            if ((navigationMethod instanceof RouteWaypointsNavigationMethod)) {
                Route route = ((RouteWaypointsNavigationMethod) navigationMethod).getRoute();
                if (log != null && route != null &&
                        ((route.getServerID() != null && route.getServerID() == log.getRouteID()) || (route.getServerID() == null && log.getRouteID() == 0))) {
                    resume = true;
                }
            }
            // When setRawLogging returns false, a new log is stored: route id is the server id, 0
            // for a local route, and -1 for a missing route or a non-route method; the start time
            // is in epoch seconds.
            if (!((NavigationMapController) presenter).setRawLogging(resume)) {
                log = new SessionLog();
                if (navigationMethod instanceof RouteWaypointsNavigationMethod) {
                    Route route = ((RouteWaypointsNavigationMethod) navigationMethod).getRoute();
                    if (route != null) {
                        Integer sID = route.getServerID();
                        log.setRouteID(sID != null ? sID : 0);
                    } else {
                        log.setRouteID(-1);
                    }
                } else {
                    log.setRouteID(-1);
                }
                log.setUploaded(false);
                log.setStartedOn(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                log.setMode(navigationMethod.getMode().ordinal());

                database.addSessionLog(log);

                // attach the newest gpx file to the new session log
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String path = "";
                        File[] files = ContextCompat.getExternalFilesDirs(NavigationActivity.this, null);
                        for (File file : files) {
                            if (file != null) {
                                path = file.getAbsolutePath();
                                break;
                            }
                        }

                        if (!path.equals("")) {
                            path += "/gpx";
                            File gpxFolder = new File(path);
                            File[] gpxFiles = gpxFolder.listFiles();

                            if (gpxFiles != null && gpxFiles.length > 0) {

                                // Sorts by last modified time, newest first, so index 0 is the
                                // most recent file.
                                Arrays.sort(gpxFiles, new Comparator<File>() {
                                    @Override
                                    public int compare(File f1, File f2) {
                                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                                    }
                                });
                                SessionLog log = database.getLatestSessionLog();
                                if (log != null) {
                                    log.setFilename(gpxFiles[0].getAbsolutePath());
                                    database.updateSessionLog(log);
                                }
                            }
                        }
                    }
                }, 5000);
            }
        }
        else
        {
            clearRawLogging();
        }
    }

    void closeSheetAndBack()
    {
        closeDrawer(false);
        onBackPressed();
    }

    void startNavigationClicked()
    {
        startNavigationRoute(false);
    }

    void showQuickSettings()
    {
        showRouteSettings();
    }

    /**
     * Lists every MapTheme by its label with the stored ordinal checked. A choice stores the new
     * ordinal and reruns the theme loop at once, after clearing the pending timer so one loop
     * keeps running.
     */
    void showMapThemeDialog()
    {
        closeDrawer(false);
        MapTheme[] themes = MapTheme.values();
        CharSequence[] names = new CharSequence[themes.length];
        for (int i = 0; i < themes.length; i++)
        {
            names[i] = getString(themes[i].getLabelRes());
        }

        new AlertDialog.Builder(this).setSingleChoiceItems(names,
                        settingsPreferences.getMapTheme().get(),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                settingsPreferences.getMapTheme().put(which);
                mapThemeHandler.removeCallbacksAndMessages(null);
                mapThemeHandler.post(mapThemeRunnable);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(true).setTitle(R.string.settings_map_theme_title).show();
    }

    void startNavigationFromFab()
    {
        startNavigationRoute(false);
    }

    /**
     * Opens the editor for the current waypoint route and finishes. Group or event routes are
     * copied to a local route first; a copy returning -1 aborts, while an exception is recorded
     * and the original id is used.
     */
    void copyRouteAndEdit()
    {
        if (navigationMethod instanceof RouteWaypointsNavigationMethod)
        {
            int copyId = ((RouteWaypointsNavigationMethod)navigationMethod).getRouteID();
            if (((RouteWaypointsNavigationMethod)navigationMethod).getRoute().getServerGroupID() != null ||
                    ((RouteWaypointsNavigationMethod)navigationMethod).getRoute().getServerEventID() != null)
            {
                try
                {
                    long id = database.copyRouteToLocal(copyId,
                            getString(R.string.copy_route_default,
                                    ((RouteWaypointsNavigationMethod)navigationMethod).getRoute().getName()), settingsPreferences.getSharingFinishedTracks().get());
                    if (id == -1)
                    {
                        return;
                    }
                    copyId = (int)id;
                }
                catch (Exception e)
                {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            Intent myIntent = new Intent(this, EditorActivity.class);
            myIntent.putExtra("routeid", copyId);
            startActivity(myIntent);
            finish();
        }
    }

    /**
     * Posts the repeating loops, which re-post themselves, so calling this twice runs them twice;
     * onNavigationReady clears them first. The fuel and traffic-refresh loops run only in DRIVE
     * mode, with the first fuel refresh and traffic refresh 15 seconds later.
     */
    public void startTimers()
    {
        mapThemeHandler.post(mapThemeRunnable);
        saveHandler.post(saveRunnable);
        trafficHandler.post(trafficRunnable);
        if (navigationMethod != null && navigationMethod.getMode() == Route.Mode.DRIVE) {
            trafficHandler.postDelayed(fuelRunnable, fuelRefreshMs);
            fuelHandler.post(fuelSearchRunnable);
            fuelHandler.postDelayed(trafficRefreshRunnable, trafficRefreshMs);
        }
    }

    /**
     * Resets navigation, uploads and resets the track, then opens the selection screen with the
     * exit type in the comingFromNavigationActivity extra and finishes.
     */
    public void exitToSelection(int exitType)
    {
        navigationController.resetNavigation();
        trackController.uploadAndReset();
        Intent intent = SelectionActivity.createIntent(this).putExtra("comingFromNavigationActivity", exitType);
        startActivities(new Intent[]{intent});
        finish();
    }

    /**
     * Saves progress, then puts a new search fragment in the container. Its listener hides the
     * keyboard, shows the chosen result in the sheet and closes the search; it reports that
     * history should not be saved.
     */
    void showSearch()
    {
        closeDrawer(false);
        routeManager.saveProgress();
        BaseSearchFragment fragment = new HereSearchFragment();
        fragment.setListener(new BaseSearchFragment.SearchListener()
        {
            @Override
            public void onResultSelected(SearchResult result, ExploreCategory category)
            {
                hideKeyboard();
                showSearchResult(result, category);
                closeSearch();
            }

            @Override
            public boolean canSaveHistory()
            {
                return false;
            }
        });
        getSupportFragmentManager().beginTransaction()
                                     .replace(R.id.navSearchWrapper, fragment)
                                     .commit();
        searchWrapper.setVisibility(View.VISIBLE);
    }

    public NavigationMethod createFreeRideMethod()
    {
        return new FreeRideNavigationMethod(getString(R.string.freeDrive), Route.Mode.DRIVE);
    }

    public void clearRawLogging()
    {
        // Does nothing unless presenter is a NavigationMapController.
        if (presenter != null && presenter instanceof NavigationMapController) {
            ((NavigationMapController) presenter).clearRawLogging();
        }
    }

    void hideRealisticView()
    {
        navigationController.resetRealisticView();
        realisticView.setVisibility(View.GONE);
    }

    /**
     * Clears the four timer handlers; blinkHandler and skipHandler are left as they are.
     */
    public void cancelHandlers()
    {
        mapThemeHandler.removeCallbacksAndMessages(null);
        saveHandler.removeCallbacksAndMessages(null);
        trafficHandler.removeCallbacksAndMessages(null);
        fuelHandler.removeCallbacksAndMessages(null);
    }

    /**
     * updateTrackButton hides the track menu before the upload dialog opens; false is passed to
     * the dialog, unlike the true from onBackPressed.
     */
    void uploadTrack()
    {
        updateTrackButton();
        trackController.showUploadTrackDialog(false);
    }

    /**
     * Hides the track menu, then sets the button icon for the closed menu: the menu icon while
     * tracking or paused, the start icon otherwise. Landscape uses the bottom variant whatever the
     * night flag.
     */
    void updateTrackButton()
    {
        menuLayout.setVisibility(View.GONE);
        boolean landscape = getResources().getConfiguration().orientation ==
                                    Configuration.ORIENTATION_LANDSCAPE;
        switch (trackController.getState())
        {
            case TRACKING:
            case PAUSED:
                trackButton.setImageResource(landscape ? R.drawable.nav_track_menu_bottom : nightMode ?
                        R.drawable.nav_track_menu_night : R.drawable.nav_track_menu_day);
                break;
            default:
                trackButton.setImageResource(landscape ? R.drawable.nav_track_start_bottom : nightMode ?
                        R.drawable.nav_track_start_night : R.drawable.nav_track_start_day);
                break;
        }
    }

    void onTrackSaved()
    {
        updateTrackButton();
        gpxTracker.finishTrack();
    }

    void onTrackToggle()
    {
        updateTrackButton();
        // Tracking pauses the track; any other state starts tracking.
        if (trackController.getState() == TrackController.TrackState.TRACKING)
        {
            trackController.pauseTrack();
        } else {
            trackController.startTracking(true);
        }
    }

    void openStatistics()
    {
        updateTrackButton();
        StatisticsActivity_.intent(this).trackId(trackController.getTrackId()).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The GPX tracker handles the results of activities it started.
        gpxTracker.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back unwinds one layer at a time in this order: paused navigation, open search, open sheet,
     * then track or free-ride teardown, or a confirmation to end navigation.
     */
    @Override
    public void onBackPressed()
    {
        if (navigationController.getState() ==
                    NavigationController.ControllerState.PAUSED)
        {
            navigationController.resumeNavigation();
        }
        else if (searchWrapper.getVisibility() == View.VISIBLE &&
                         getSupportFragmentManager().findFragmentById(R.id.navSearchWrapper) != null)
        {

            // The search fragment handles back first; the search closes when the fragment does not
            // consume it.
            if (!((BaseSearchFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.navSearchWrapper)).handleBack())
            {
                closeSearch();
            }
        }
        else if (bottomSheetBehavior != null && bottomSheetBehavior.getState() !=
                                                        BottomSheetBehavior.STATE_HIDDEN)
        {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        else if (navigationController.getMode() == null ||
                         navigationController.getMode() ==
                                 NavigationController.NavigationMode.TRACKING)
        {
            // Tracking mode or no mode: an active track asks to upload, running navigation stops
            // at once, and with nothing running the default back handling applies.
            if (trackController.getState() !=
                        TrackController.TrackState.NOT_STARTED)
            {
                trackController.showUploadTrackDialog(true);
            }
            else if (navigationController.getState() ==
                             NavigationController.ControllerState.STARTED)
            {
                // Read before stopNavigationNow, which may change the stored preferences.
                int trackId = navigationMethodStore.getPreferences().getTrackLocalId().get();

                navigationController.stopNavigationNow();
                if (navigationMethod instanceof FreeRideNavigationMethod &&
                        !trackController.shouldShowViewTrackDialog(trackId))
                {
                    // When shouldShowViewTrackDialog returns false, back runs again so the next applicable step
                    // runs under the new state.
                    onBackPressed();
                }
            }
            else
            {
                super.onBackPressed();
            }
        }
        else
        {
            // In NAVIGATING mode ending needs confirmation. On yes, a running track goes on as a
            // free ride with the same name and mode, and back runs again to reach the next layer.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.navigation_confirm_cancel_navigation)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            navigationController.onNavigationEnded();
                            if (trackController.getState() != TrackController.TrackState.NOT_STARTED) {
                                try {
                                    navigationViewModel.setMethod(new FreeRideNavigationMethod(
                                            navigationMethod.getName(), navigationMethod.getMode()));
                                } catch (Exception e) {
                                }
                            }

                            onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .setCancelable(true)
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The screen stays on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Window features must be requested before content is set; here the request precedes even
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);


        if (ExpiryChecker.isExpired(userPreferences
                        .getStatus().get(), userPreferences.getEnding().get(),
                System.currentTimeMillis(), userPreferences.getRecurring().get())) {
            navigationViewModel = ViewModelProviders.of(this).get(NavigationViewModel.class);
        } else {
            navigationMethodStore.getPreferences().getNavigating().put(false);
            navigationMethodStore.getPreferences().getTracking().put(false);
            navigationMethodStore.getPreferences().getMethodSerialized().remove();
            navigationMethodStore.getPreferences().getMethodType().remove();

            Intent intent = UpgradeActivity.createIntent(this);
            startActivity(intent);
            finish();
            return;
        }

        // From here on, each setMethod reaches onMethodChanged, which sets up and routes the
        // method.
        navigationViewModel.getMethod().observe(this, method -> onMethodChanged(method));

        // A method is recovered only when none is held: MethodType 0 means free ride, anything
        // else deserializes the stored method.
        if (navigationMethod == null && navigationViewModel.getMethod()
                                                           .getValue() == null)
        {
            if (savedInstanceState != null)
            {
                try
                {
                    if (navigationMethodStore.preferences.getMethodType().get()==0)
                    {
                        pendingMethod = createFreeRideMethod();
                    }
                    else
                    {
                        pendingMethod = navigationMethodStore.loadMethod();
                    }
                }
                catch (Exception e)
                {
                    // With saved state, a load failure exits with code 1 only when no pending
                    // method exists.
                    if (pendingMethod == null)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        exitToSelection(1);
                        return;
                    }
                }
            }
            else if (pendingMethod == null)
            {
                try
                {
                    if (navigationMethodStore.preferences.getMethodType().get()==0)
                    {
                        pendingMethod = createFreeRideMethod();
                    }
                    else
                    {
                        pendingMethod = navigationMethodStore.loadMethod();
                    }
                }
                catch (Exception e)
                {
                    // Without saved state, any load failure records the exception and exits with
                    // code 2.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    exitToSelection(2);
                    return;
                }
            }

        }

        // The view model keeps its method across configuration changes; pendingMethod is used only
        // when it has none.
        if (navigationViewModel.getMethod().getValue() == null)
        {
            navigationViewModel.setMethod(pendingMethod);
        }
        setContentView(R.layout.navigation_combined_activity);

        initPresenter();
        // Forwards stopNavigation to the presenter just created, so it has to follow
        // initPresenter.
        mapEventHandler.stopNavigation();

        trackController.bind(this);
        trackController.registerReceivers();
        navigationController.setSimulating(debugMode);

        gpxTracker.bind(this);

        // updateTrackState(NOT_STARTED) runs only when no tracking session is being resumed, so a
        // resumed session keeps the state restoreState set.
        boolean trackerRunning = false;
        // Stored flags outlive the activity: a navigating flag restores navigation, and a tracking
        // flag restores the track and skips the NOT_STARTED update below.
        if (navigationMethodStore.preferences.getNavigating().get())
        {
            Log.i("MRAActivity", "Resuming navigation");
            navigationController.restoreNavigation(true);
        }
        if (navigationMethodStore.preferences.getTracking().get())
        {
            Log.i("MRAActivity", "Resuming tracking");
            trackerRunning = true;
            trackController.restoreState();
        }

        // Location updates start here only with fine location permission; startRouting also starts
        // them for methods without nodes.
        if (permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
        {
            locationProvider.startUpdates();
        }
        navigationViewModel.getType().observe(this, trackId -> onTrackIdChanged(trackId));
        refreshLayout();
        if (!trackerRunning)
        {
            updateTrackState(TrackController.TrackState.NOT_STARTED);
        }

        // The controllers are bound once the map view is loaded.
        presenter.whenViewLoaded(this::bindControllers);
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            // doneTracking asks for the upload dialog when a track exists.
            if (getIntent().getExtras().getBoolean("doneTracking", false)) {
                if (trackController.getState() != TrackController.TrackState.NOT_STARTED) {
                    trackController.showUploadTrackDialog(false);
                }
            }

            // exitNavigation unwinds the screen with repeated back presses: resume paused
            // navigation, close search, hide the sheet, then closeSheetAndBack, which reaches the
            // end-navigation confirmation or the track teardown. Each check reads the state left
            // by the previous back.
            if (getIntent().getExtras().getBoolean("exitNavigation", false))
            {
                if (navigationController.getState() != NavigationController.ControllerState.STOPPED)
                {
                    if (navigationController.getState() ==
                            NavigationController.ControllerState.PAUSED)
                    {
                        onBackPressed();
                    }
                    if (searchWrapper.getVisibility() == View.VISIBLE &&
                            getSupportFragmentManager().findFragmentById(R.id.navSearchWrapper) != null) {
                        onBackPressed();
                    }

                    if (bottomSheetBehavior != null && bottomSheetBehavior.getState() !=
                            BottomSheetBehavior.STATE_HIDDEN) {
                        onBackPressed();
                    }
                    closeSheetAndBack();
                }
            }
        }
        // The receiver needs both actions: before KITKAT_WATCH it reads the action, from then on
        // the power state.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.navigation, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored.
            unregisterReceiver(screenReceiver);
        }
        catch (IllegalArgumentException ignored){}
        // Stored navigation preferences are cleared only when stopped, so an active session can be
        // restored by the next onCreate.
        if (navigationController.getState() == NavigationController.ControllerState.STOPPED)
        {
            navigationMethodStore.getPreferences().clear();
        }

        // The method is marked not set up and published again, so the next observer of the view
        // model's method runs setup and routing for it again.
        if (navigationMethod != null && navigationMethod.isSetup())
        {
            navigationMethod.setSetup(false);
            navigationViewModel.setMethod(navigationMethod);
        }

        trackController.release();
        routeManager.release();
        navigationController.release();
        locationProvider.release();

        trafficEventManager.release();
        gpxTracker.release();

        mapEventHandler.pauseNavigation();
        super.onDestroy();
    }

    /**
     * Replaces the activity's intent and applies the same doneTracking and exitNavigation extras
     * as onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);

        if (intent.getExtras() != null) {
            if (intent.getExtras().getBoolean("doneTracking", false)) {
                if (trackController.getState() != TrackController.TrackState.NOT_STARTED) {
                    trackController.showUploadTrackDialog(false);
                }
            }

            if (intent.getExtras().getBoolean("exitNavigation", false)) {
                if (navigationController.getState() != NavigationController.ControllerState.STOPPED) {
                    if (navigationController.getState() ==
                            NavigationController.ControllerState.PAUSED) {
                        onBackPressed();
                    }

                    if (searchWrapper.getVisibility() == View.VISIBLE &&
                            getSupportFragmentManager().findFragmentById(R.id.navSearchWrapper) != null) {
                        onBackPressed();
                    }

                    if (bottomSheetBehavior != null && bottomSheetBehavior.getState() !=
                            BottomSheetBehavior.STATE_HIDDEN) {
                        onBackPressed();
                    }
                    closeSheetAndBack();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Both home ids go through the back handling; routeDescription opens the route list
            // sheet for a waypoint route with a description.
            case android.R.id.home:
            case R.id.home:
                onBackPressed();
                return true;
            case R.id.routeDescription:
                if (navigationMethod instanceof RouteWaypointsNavigationMethod)
                {
                    if (((RouteWaypointsNavigationMethod)navigationMethod).getRoute() != null &&
                            ((RouteWaypointsNavigationMethod)navigationMethod).getRoute().getDescription() != null)
                    {
                        RouteListSheet routeListSheet =
                                RouteListSheet.Companion.newInstance(
                                        ((RouteWaypointsNavigationMethod)navigationMethod).getRouteID(), false);
                        routeListSheet.show(getSupportFragmentManager(), routeListSheet.getTag());
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        // Stops the timers and the blink, saves progress if the last save is stale, and sets
        // resumed to false so onNavigationReady leaves timer starting to onResume.
        super.onPause();

        mapEventHandler.resumeNavigation();
        navigationController.clearHandlers();
        blinkHandler.removeCallbacksAndMessages(null);
        cancelHandlers();

        // Example: a save 20 seconds ago gives 20000 > 15000, so progress is saved; a save 10
        // seconds ago skips it.
        if (System.currentTimeMillis() - routeManager.lastSaveTime >  TimeUnit.SECONDS.toMillis(15))
        {
            routeManager.saveProgress();
        }

        resumed = false;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.routeDescription);
        // The route description item is visible only for a waypoint route with a non-null
        // description, matching the check in onOptionsItemSelected.
        item.setVisible(navigationMethod instanceof RouteWaypointsNavigationMethod && ((RouteWaypointsNavigationMethod) navigationMethod).getRoute() != null && ((RouteWaypointsNavigationMethod) navigationMethod).getRoute().getDescription() != null);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Routes results by request code: 2 to the map controller, 3 to the search fragment, 61 to
        // 63 finish the GPX track, 64 to 66 replay a capture result as RESULT_OK, the track
        // controller's location code reports whether the first permission was granted, and all
        // others go to permissionHelper.
        if (requestCode == 2)
        {
            if (presenter != null && presenter instanceof NavigationMapController) {
                ((NavigationMapController) presenter).handlePermissionResult(requestCode, permissions, grantResults);
            }
        }
        else if (requestCode == 3)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.navSearchWrapper);
            if (fragment != null)
            {
                if (fragment instanceof BaseSearchFragment)
                {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
        else if (requestCode == 61 ||
                         requestCode == 62 ||
                         requestCode == 63)
        {
            gpxTracker.finishTrack();
        }

        else if (requestCode == 64 ||
                         requestCode == 65 ||
                         requestCode == 66)
        {
            gpxTracker.handleActivityResult(GpxTracker.REQUEST_CAPTURE, RESULT_OK, null);
        }
        else if (requestCode ==
                         TrackController.PERMISSION_REQUEST_LOCATION)
        {
            // An empty grantResults, as for an interrupted request, counts as denied.
            boolean result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            trackController.onLocationPermissionResult(result);
        }
        else
        {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mapEventHandler.recenter();
        resumed = true;
        // Aligns the track controller's state with the stored flags: tracking and paused gives
        // PAUSED, tracking and not paused gives TRACKING, not tracking gives NOT_STARTED, changing
        // it only when it differs.
        if (navigationMethodStore.preferences.getTracking().get() &&
                    trackSessionPreferences.getPaused().get() &&
                    trackController.getState() !=
                            TrackController.TrackState.PAUSED)
        {
            trackController.setState(TrackController.TrackState.PAUSED);
        }
        else if (navigationMethodStore.preferences.getTracking().get() &&
        !trackSessionPreferences.getPaused().get() &&
                trackController.getState() !=
                        TrackController.TrackState.TRACKING)
        {
            trackController.setState(TrackController.TrackState.TRACKING);
        }
        else if (!navigationMethodStore.preferences.getTracking().get() &&
                         trackController.getState() !=
                                 TrackController.TrackState.NOT_STARTED)
        {
            trackController.setState(TrackController.TrackState.NOT_STARTED);
        }
        navigationController.refreshUi();
        // Timers start again only while navigation is STARTED; onPause cleared them.
        if (navigationController.getState() ==
                NavigationController.ControllerState.STARTED) {
            startTimers();
        }
        updateTrackState(trackController.getState());
        updateRouteInfo();

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        locationProvider.stopUpdates();
    }

    /**
     * Fills the planning panel; while navigating it only hides the navigate button. With a
     * traveled route it shows duration, arrival time and length, plus a navigate button when
     * routing is possible; without one it hides the panel while routing is impossible or busy, or
     * shows dashes and a retry button for a method that is set up.
     */
    public void updateRouteInfo()
    {
        if (navigationController.getState() !=
                    NavigationController.ControllerState.STOPPED) {
            navigateButton.setVisibility(View.GONE);
            return;
        }
        if (routeManager.getTraveledRoute() != null) {
            com.here.android.mpa.routing.Route route = routeManager.getTraveledRoute().getRoute();

            etaLayout.setVisibility(View.VISIBLE);

            // Travel time including traffic for the whole route, in seconds as added to
            // Calendar.SECOND below.
            int remainingTime = route.getTtaIncludingTraffic(com.here.android.mpa.routing.Route.WHOLE_ROUTE).getDuration();
            if (remainingTime > 0)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.SECOND, remainingTime);
                Date vehicleTime = calendar.getTime();
                Date currentTime = new Date();
                long duration = vehicleTime.getTime() - currentTime.getTime();
                // Example: 5430 seconds is about 5430000 ms, 90 whole minutes, shown as 1 hour and
                // 30 minutes; under an hour only minutes appear.
                long diffInMins = (duration / (1000 * 60)) % 60;
                long diffInHours = duration / (1000 * 60 * 60);
                StringBuilder timeText = new StringBuilder();
                if (diffInHours >= 1)
                {
                    timeText.append(diffInHours).append(getString(R.string.hours_short)).append(" ");
                }
                timeText.append(diffInMins).append(getString(R.string.minutes_short));

                etaText.setText(timeText.toString());
                DateFormat dateFormat =
                        android.text.format.DateFormat.getTimeFormat(getApplicationContext());
                String arrivalTimeText = dateFormat.format(vehicleTime);
                arrivalText.setText(getString(R.string.arrival) + " " +
                                            arrivalTimeText);
                // The badge shows when traffic data was fetched for the current route id.
                if (routeManager.getTrafficRouteVersion() != null && routeManager.getTrafficRouteVersion() ==
                                                               routeManager.getRouteId())
                {
                    arrivalBadge.setVisibility(View.VISIBLE);
                }
                else
                {
                    arrivalBadge.setVisibility(View.GONE);
                }
            }
            else {
                etaText.setText("?");
                arrivalText.setText(getString(R.string.arrival));
                arrivalBadge.setVisibility(View.GONE);
            }
            // Length converted to the long distance unit and printed without decimals, followed by
            // the unit label.
            distanceText.setText(String.format(Locale.getDefault(), "%.0f",
                    distanceConverter.toLongDistance(route.getLength())) + " " +
                                                 getString(distanceConverter.getDistanceUnit().getLabelRes()));

            if (routeManager.canRoute()) {
                navigateButton.setVisibility(View.VISIBLE);
                navigateButton.setImageResource(R.drawable.ic_fab_navigate);
            } else {
                navigateButton.setVisibility(View.GONE);
            }
        }
        else if (!routeManager.canRoute() || routeManager.isBusy())
        {
            etaLayout.setVisibility(View.GONE);
            navigateButton.setVisibility(View.GONE);
        }
        else if (navigationMethod != null && navigationMethod.isSetup()){
            etaLayout.setVisibility(View.VISIBLE);
            etaText.setText("-");
            arrivalText.setText(getString(R.string.arrival));
            arrivalBadge.setVisibility(View.GONE);
            distanceText.setText("-");
            navigateButton.setVisibility(View.VISIBLE);
            navigateButton.setImageResource(R.drawable.ic_fab_retry);
        } else {
            etaLayout.setVisibility(View.GONE);
            navigateButton.setVisibility(View.GONE);
        }

        if (navigationMethod != null) {
            switch (navigationMethod.getMode()) {
                case BIKE:
                    modeIcon.setImageResource(R.drawable.icon_bicycle_border);
                    break;
                case WALK:
                    modeIcon.setImageResource(R.drawable.icon_walk_border);
                    break;
                default:
                    modeIcon.setImageResource(R.drawable.icon_drive_border);
                    break;
            }
            routeNameText.setText(navigationMethod.getName());
            // Group routes relabel the use-route text; event routes hide the event banner.
            if (navigationMethod instanceof RouteWaypointsNavigationMethod && ((RouteWaypointsNavigationMethod)navigationMethod).getRoute() != null) {
                if (((RouteWaypointsNavigationMethod) navigationMethod).getRoute().getServerGroupID() != null) {
                    useRouteText.setText(R.string.use_route);
                } else if (((RouteWaypointsNavigationMethod)navigationMethod).getRoute().getServerEventID() != null) {
                    eventBanner.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            modeIcon.setImageResource(R.drawable.icon_drive_border);
            routeNameText.setText("");
        }
    }

    /**
     * Stores the flag and redraws the track controls. Landscape uses bottom variants whatever the
     * flag; portrait picks night or day. The track button shows back when the menu is open during
     * a track, menu when it is closed, and start otherwise; play/pause shows pause only while
     * TRACKING.
     */
    void updateNightMode(boolean nightMode)
    {
        this.nightMode = nightMode;
        boolean landscape = getResources().getConfiguration().orientation ==
                                    Configuration.ORIENTATION_LANDSCAPE;
        boolean menu = menuLayout.getVisibility() == View.VISIBLE;
        switch (trackController.getState())
        {
            case TRACKING:
            case PAUSED:
                if (menu)
                {
                    trackButton.setImageResource(landscape ? R.drawable.nav_track_back_bottom : nightMode ?
                            R.drawable.nav_track_back_night :
                            R.drawable.nav_track_back_day);
                    break;
                }
                trackButton.setImageResource(landscape ? R.drawable.nav_track_menu_bottom : nightMode ?
                        R.drawable.nav_track_menu_night :
                        R.drawable.nav_track_menu_day);
                break;
            default:
                trackButton.setImageResource(landscape ? R.drawable.nav_track_start_bottom : nightMode ?
                        R.drawable.nav_track_start_night :
                        R.drawable.nav_track_start_day);
                break;
        }
        switch (trackController.getState())
        {
            case TRACKING:
                playPauseButton.setImageResource(landscape ? R.drawable.icon_pause_bottom : nightMode ?
                            R.drawable.icon_pause_night : R.drawable.icon_pause_day);
                break;
            default:
                playPauseButton.setImageResource(landscape ? R.drawable.icon_play_bottom : nightMode ?
                        R.drawable.icon_play_night :
                        R.drawable.icon_play_day);
                break;

        }

        menuLayout.setBackgroundResource(landscape ? R.drawable.nav_track_bubble_bottom : nightMode ?
                    R.drawable.nav_track_bubble_night :
                    R.drawable.nav_track_bubble_day);
        doneButton.setImageResource(landscape ? R.drawable.icon_done_bottom : nightMode ?
                R.drawable.icon_done_night :
                R.drawable.icon_done_day);
        captureButton.setImageResource(landscape ? R.drawable.icon_capture_bottom : nightMode ?
                R.drawable.icon_capture_night :
                R.drawable.icon_capture_day);
        statsButton.setImageResource(landscape ? R.drawable.icon_stats_bottom : nightMode ?
                R.drawable.icon_stats_night :
                R.drawable.icon_stats_day);
        // The labels turn white only in portrait at night.
        trackLabel.setTextColor(ContextCompat.getColor(this,
                landscape || !nightMode ? R.color.navigationIconText : android.R.color.white));
        fuelIcon.setImageResource(landscape ? R.drawable.nav_fuel_bottom : nightMode ?
                R.drawable.nav_fuel_night :
                R.drawable.nav_fuel_day);

        fuelText.setTextColor(ContextCompat.getColor(this,
                !landscape && nightMode ? android.R.color.white : R.color.navigationIconText));
        alertIcon.setImageResource(landscape ? R.drawable.nav_alert_bottom : nightMode ?
                R.drawable.nav_alert_night :
                R.drawable.nav_alert_day);
        alertText.setTextColor(ContextCompat.getColor(this,
                landscape || !nightMode ? R.color.navigationIconAlert : android.R.color.white));
    }

    /**
     * Switches between planning and guidance views on whether the controller is STOPPED, redraws
     * the route, sets the drawer lock, fuel and traffic tiles, realistic junction image and paused
     * banner, then updates the route info panel.
     */
    public void refreshLayout()
    {
        boolean navigating =
                navigationController.getState() != NavigationController.ControllerState.STOPPED;
        int navVisible = navigating ? View.VISIBLE : View.GONE;
        int normVisible = navigating ? View.GONE : View.VISIBLE;

        if (navigating)
        {
            // Guidance shows the traveled route, planning uses showRouteOnMap, and both then
            // update the route layer.
            routeManager.showTraveledRouteOnMap();
            routeManager.updateRouteLayer();
        }

        else
        {
            routeManager.showRouteOnMap();
            routeManager.updateRouteLayer();
        }
        // The event banner appears only in planning, for a waypoint route without an event id and
        // with no track started.
        eventBanner.setVisibility(navigationMethod instanceof RouteWaypointsNavigationMethod && ((RouteWaypointsNavigationMethod) navigationMethod).getRoute() != null && ((RouteWaypointsNavigationMethod) navigationMethod).getRoute().getServerEventID() == null && trackController.getState() == TrackController.TrackState.NOT_STARTED ? normVisible : View.GONE);
        // The drawer unlocks while navigating; when planning it is locked closed and closed if
        // open.
        if (navigating && drawerLayout.getDrawerLockMode(GravityCompat.END) != DrawerLayout.LOCK_MODE_UNLOCKED)
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        else if (!navigating && drawerLayout.getDrawerLockMode(GravityCompat.END) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            closeDrawer(true);
        }


        toolbar.setVisibility(normVisible);
        bottomBar.setVisibility(navVisible);
        topLayout.setVisibility(normVisible);
        routeButtonsLayout.setVisibility(navVisible);
        routeInfoLayout.setVisibility(navVisible);
        // The overview button needs navigation, no realistic view, a hidden or missing sheet and
        // an available overview.
        overviewLayout.setVisibility(navigating && !navigationController.isRealisticViewEnabled() && (bottomSheetBehavior == null || bottomSheetBehavior.getState() ==
                                                                  BottomSheetBehavior.STATE_HIDDEN) && navigationController.isOverviewAvailable() ? View.VISIBLE :
                                             View.GONE);
        mapControlsLayout.setVisibility(navigating ? View.VISIBLE : View.INVISIBLE);
        mapButtonsLayout.setVisibility(navigating ? View.VISIBLE : View.INVISIBLE);
        routeDetailsLayout.setVisibility(navVisible);

    // Fuel and traffic tiles appear only in DRIVE mode outside TRACKING, and only with data from
    // the manager.
    if (trafficEventManager.getFuelStation() != null && navigationMethod.getMode() ==
                Route.Mode.DRIVE &&
            navigationController.getMode() !=
                    NavigationController.NavigationMode.TRACKING)
        {
            double fuelDistance = trafficEventManager.getFuelDistance();
            // Fuel data counts only for the current route id; data for another route or a negative
            // distance hides the tile.
            boolean onRoute = trafficEventManager.getFuelRouteId().equals(routeManager.getRouteId());
            if (!onRoute || fuelDistance < 0)
            {
                fuelLayout.setVisibility(View.GONE);
                // -2 marks a failed fuel search
                if (fuelDistance == -2 && trafficEventManager.canRetryFuel())
                {
                    trafficEventManager.resetFuel();
                    trafficEventManager.searchFuel(true);
                }
                else if (!onRoute)
                {
                    trafficEventManager.resetFuel();
                }
            }
            else
            {
                double distance = distanceConverter.toLongDistance(fuelDistance);
                // Example: 0.4 units shows <1, and 3.6 rounds to 4.
                if (distance < 1)
                {
                    fuelText.setText("<1 " + getString(distanceConverter.getDistanceUnit().getLabelRes()));
                }
                else
                {
                    fuelText.setText(String.format(Locale.getDefault(),
                            "%.0f", (double) Math.round(distance)) + " " +
                                                 getString(distanceConverter.getDistanceUnit().getLabelRes()));
                }

                fuelLayout.setVisibility(navVisible);
            }

        }
        else
        {
            fuelLayout.setVisibility(View.GONE);
        }

        if (trafficEventManager.getTrafficEvent() != null && navigationMethod.getMode() ==
                Route.Mode.DRIVE &&
                    navigationController.getMode() !=
                            NavigationController.NavigationMode.TRACKING)
        {
            double trafficDistance = trafficEventManager.getTrafficDistance();
            boolean onRoute = trafficEventManager.getTrafficRouteId().equals(routeManager.getRouteId());
            if (!onRoute || trafficDistance < 0)
            {
                trafficLayout.setVisibility(View.GONE);
                // For traffic, a failed search that may retry is reset; data for another route
                // asks for new traffic.
                if (trafficDistance == -2 && trafficEventManager.canRetryTraffic())
                {
                    trafficEventManager.resetTraffic();
                }
                else if (!onRoute)
                {
                    routeManager.requestTraffic();
                }
            }
            else
            {
                double distance = distanceConverter.toLongDistance(trafficDistance);
                if (distance < 1)
                {
                    alertText.setText("<1 " + getString(distanceConverter.getDistanceUnit().getLabelRes()));
                }
                else
                {
                    alertText.setText(String.format(Locale.getDefault(),
                            "%.0f", (double) Math.round(distance)) + " " +
                                                 getString(distanceConverter.getDistanceUnit().getLabelRes()));
                }

                trafficLayout.setVisibility(navVisible);
            }
        }
        else
        {
            trafficLayout.setVisibility(View.GONE);
        }

        // A realistic junction image is drawn only when it is SVG; the bitmap fills the map
        // container with a 3:5 shape in portrait and 16:9 in landscape.
        if (navigating && navigationController.isRealisticViewEnabled() &&
                    navigationController.getRealisticImage() != null)
        {
            Image image = navigationController.getRealisticImage();
            if (image != null && image.getType() == Image.Type.SVG) {
                int imageWidth, imageHeight;
                // Example portrait: a 1200 x 1500 container gives width 1500/5*3 = 900, less than
                // 1200, so width becomes 1200 and height 1200/3*5 = 2000. Integer division
                // truncates before multiplying.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    imageHeight = mapContainer.getMeasuredHeight();
                    imageWidth = (mapContainer.getMeasuredHeight() / 5) * 3;
                    if (imageWidth < mapContainer.getMeasuredWidth()) {
                        imageWidth = mapContainer.getMeasuredWidth();
                        imageHeight = (mapContainer.getMeasuredWidth() / 3) * 5;
                    }
                } else {
                    // Example landscape: a 1920 x 1080 container gives height 1920/16*9 = 1080,
                    // not less than 1080, so 1920 x 1080 is kept.
                    imageWidth = mapContainer.getMeasuredWidth();
                    imageHeight = (mapContainer.getMeasuredWidth() / 16) * 9;
                    if (imageHeight < mapContainer.getMeasuredHeight()) {
                        imageHeight = mapContainer.getMeasuredHeight();
                        imageWidth = (mapContainer.getMeasuredHeight() / 9) * 16;
                    }
                }
                Bitmap realisticImage = image.getBitmap(imageWidth, imageHeight);

                // A null bitmap leaves the view as it was.
                if (realisticImage != null) {
                    realisticView.setImageBitmap(realisticImage);
                    realisticView.setVisibility(View.VISIBLE);
                }

            }
        }
        else
            realisticView.setVisibility(View.GONE);

        if (!navigating && bottomLayout.getVisibility() == View.VISIBLE)
        {
            bottomLayout.setVisibility(View.GONE);
        }
        else if (navigating)
        {
            bottomLayout.setVisibility(View.VISIBLE);
        }
        // The paused banner follows the PAUSED state alone.
        pausedLayout.setVisibility(navigationController.getState() ==
                    NavigationController.ControllerState.PAUSED ? View.VISIBLE :
                                           View.GONE);
        updateRouteInfo();
    }

    /**
     * Sets the track button's text and description for the state, redraws the icons and restarts
     * the blink loop for TRACKING only; an enum value outside the three handled states throws.
     */
    public void updateTrackState(TrackController.TrackState state)
    {
        blinkHandler.removeCallbacksAndMessages(null);
        switch (state)
        {
            case TRACKING:
                trackButton.setContentDescription(getString(R.string.tracking_indicator));
                trackLabel.setText(R.string.tracking_indicator);
                break;
            case PAUSED:
                trackButton.setContentDescription(getString(R.string.tracking_start));
                trackLabel.setText(R.string.tracking_start);
                break;
            case NOT_STARTED:
                // With no track, an open menu is closed by updateTrackButton.
                if (menuLayout.getVisibility() == View.VISIBLE)
                {
                    updateTrackButton();
                }
                trackButton.setContentDescription(getString(R.string.tracking_start));
                trackLabel.setText(R.string.tracking_start);
                break;
            default:
                throw new RuntimeException("Unknown state");
        }
        // The indicator starts hidden; the blink loop shows it on its first tick.
        blinkView.setVisibility(View.INVISIBLE);

        refreshTrackButton();

        if (state == TrackController.TrackState.TRACKING)
        {
            blinkHandler.post(blinkRunnable);
        }

    }

    /**
     * Clears both stored session preference sets and resets the track, so a later onCreate resumes
     * neither navigation nor tracking.
     */
    public void clearSession()
    {
        trackSessionPreferences.clear();
        navigationMethodStore.preferences.clear();
        trackController.resetTrack(true);

    }


    /**
     * A route point of the navigation was reached. Runs off the main thread: the progress is
     * saved, which drops the waypoints that are behind.
     */
    public void onRoutePointReached(RoutePoint point)
    {
        Log.i("MRAActivity", "Reached route point " + point.getName());
        routeManager.saveProgress();
    }

    /**
     * Navigation started: the session log starts with it.
     */
    public void onNavigationStarted()
    {
        logSession();
    }

    /**
     * Navigation is set up. The timers run while the screen is shown; onResume starts them
     * otherwise.
     */
    public void onNavigationReady()
    {
        // Clears first because the timer loops re-post themselves; without it each ready call
        // would add another set of loops.
        if (resumed)
        {
            cancelHandlers();
            startTimers();
        }
        refreshLayout();
    }

    /**
     * Paused navigation runs again.
     */
    public void onNavigationResumed()
    {
        refreshLayout();
    }

    /**
     * Navigation ended: its timers and raw logging stop and the planning layout comes back.
     */
    public void onNavigationStopped()
    {
        cancelHandlers();
        clearRawLogging();
        refreshLayout();
    }

    /**
     * Empties the guidance views: maneuver, lanes, remaining time and distance, arrival, speed.
     * Navigation may be reset from the method setup off the main thread, so this runs on it.
     */
    public void clearNavigationViews()
    {
        runOnUiThread(() -> {
            navigationIcon.setImageResource(android.R.color.transparent);
            navigationIcon.setVisibility(View.GONE);
            navigationLabel.setText("");
            infoText.setText("");
            extraLayout.removeAllViews();
            extraLayout.setVisibility(View.GONE);
            progressText.setText("");
            feedbackText.setText("");
            arrivalLabel.setText("");
            speedLabel.setVisibility(View.GONE);
            speedText.setText("");
        });
    }

    /**
     * Takes both routes off the map and forgets the stored ones.
     */
    public void clearRouteDisplay()
    {
        routeManager.clearRoutes(false);
    }

    public void clearRoutePoints()
    {
        // Passes null to the route manager as the point list.
        routeManager.setRoutePoints(null);
    }
}
