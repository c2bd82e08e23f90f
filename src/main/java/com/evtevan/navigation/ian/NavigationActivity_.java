/*
 * Subclass of NavigationActivity that connects it to the AndroidAnnotations runtime. During
 * onCreate it fills the superclass's preference, helper and shared-instance fields and reads the
 * launch extras, all before the superclass's own onCreate. Whenever a setContentView overload
 * runs, onViewChanged looks up the views, attaches click handlers and calls setupDrawer. Several
 * superclass methods are overridden so their bodies run later, either posted to the main thread or
 * handed to a background executor. ActivityBuilder_ builds the launching intent, including the
 * "method" extra that readIntentExtras reads back.
 */
package com.evtevan.navigation.ian;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.TrafficEvent;
import com.evtevan.navigation.R;
import com.evtevan.navigation.ian.controllers.navigation.NavigationMethod;
import com.evtevan.navigation.ian.gpx.RoutePoint;
import com.evtevan.navigation.ian.track.AudioHelper_;
import com.evtevan.navigation.ian.track.DisplayHelper_;
import com.evtevan.navigation.ian.track.LocaleHelper_;
import com.evtevan.navigation.ian.track.LocationPermissions;
import com.evtevan.navigation.ian.track.MapViewHelper_;
import com.evtevan.navigation.ian.track.PermissionHelper2_;
import com.evtevan.navigation.ian.track.SettingsHelper_;
import com.evtevan.navigation.ian.track.StyleHelper_;
import com.evtevan.navigation.ian.track.TrackController;
import com.evtevan.navigation.ian.track.TrackControllerSingleton;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.TrackSessionPreferences;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.ClockHelper;
import com.evtevan.navigation.util.ConnectivityHelper;
import com.evtevan.navigation.util.PreferenceDistanceConverter;
import com.evtevan.navigation.util.SharedNightModeChecker;
import com.evtevan.navigation.util.SharedRouteDatabase;
import com.evtevan.navigation.widget.StatusWidget;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NavigationActivity_
    extends NavigationActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * A notifier owned by this instance. onCreate makes it the current static notifier during
     * setup, so listeners registered then are added here, and the setContentView overrides fire
     * it.
     */
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Route view notifications to this activity while the superclass sets up its layout
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewInjector);
        // init_ runs before super.onCreate so the superclass's onCreate already finds the
        // preference and helper fields, navigationMethod and debugMode set, and so this activity
        // is registered as a view listener before any layout is set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier right after setup keeps later registrations by other
        // objects off this activity's notifier. Listeners already added stay on viewInjector.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Fills the superclass fields that do not depend on views: three preference wrappers built
     * over this context, shared instances fetched for this context, then the launch extras. It
     * runs inside onCreate, before any layout exists.
     */
    private void init_(Bundle savedInstanceState) {
        trackSessionPreferences = new TrackSessionPreferences(this);
        settingsPreferences = new SettingsPreferences(this);
        userPreferences = new UserPreferences(this);
        // The listener is added to whichever notifier is current at call time. Because onCreate
        // swapped viewInjector in first, the registration goes to this activity's own notifier,
        // which is the one the setContentView overrides notify.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        trackController = TrackControllerSingleton.getInstance(this);
        navigationController = AudioHelper_.getInstance_(this);
        routeManager = MapViewHelper_.getInstance_(this);
        settingsNavigator = SettingsHelper_.getInstance_(this);
        locationProvider = LocaleHelper_.getInstance_(this);
        trafficEventManager = StyleHelper_.getInstance_(this);
        gpxTracker = DisplayHelper_.getInstance_(this);
        permissionHelper = PermissionHelper2_.getInstance_(this);
        distanceConverter = PreferenceDistanceConverter.create(this);
        displayUtils = ClockHelper.getInstance(this);
        nightModeChecker = SharedNightModeChecker.getInstance(this);
        permissionChecker = ConnectivityHelper.getInstance(this);
        database = SharedRouteDatabase.getInstance(this);
        navigationMethodStore = NavigationSession.create(this);
        locationPermissions = new LocationPermissions(this);
        // Extras are read last, after every helper field is in place.
        readIntentExtras();
    }

    /**
     * Each extra is copied only when its key is present, so a missing key leaves the field as it
     * was. For example, a later intent carrying only "debug" set to true updates debugMode and
     * keeps the navigationMethod from the earlier intent. A null extras bundle changes nothing.
     */
    private void readIntentExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("method")) {
                // The cast throws ClassCastException if "method" holds a Parcelable of another
                // type. A key that maps to null stores null.
                navigationMethod = ((NavigationMethod) extras_.getParcelable("method"));
            }
            if (extras_.containsKey("debug")) {
                debugMode = extras_.getBoolean("debug");
            }
        }
    }

    /**
     * Every overload notifies the injector, so onViewChanged rebinds the fields. Setting a content
     * view a second time repeats the field binding, the listener setup and setupDrawer().
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewInjector.notifyViewChanged(this);
    }

    /**
     * Static entry point for launching this activity. Callers chain extras such as withMethod on
     * the returned builder and then start it.
     */
    public static NavigationActivity_.ActivityBuilder_ createBuilder(Context context) {
        return new NavigationActivity_.ActivityBuilder_(context);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Extras are read again every time the intent is replaced, and the keep-if-absent rule of
        // readIntentExtras applies to the new intent. Views and listeners are not rebound here.
        super.setIntent(newIntent);
        readIntentExtras();
    }

    @Override
    void updateTrackButton() {
        // The superclass body is posted to the main thread with no delay, so this call returns at
        // once. The real update runs later from the main looper, even when the caller is already
        // on the main thread. Callers cannot rely on the button being updated when this returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.updateTrackButton();
            }

        }
        , 0);
    }

    @Override
    public void onRoutePointReached(final RoutePoint p) {
        // The superclass body runs on the AndroidAnnotations background executor and this call
        // returns immediately. That body therefore runs off the main thread and must hand any view
        // changes back to it. The route point is captured when this method is called.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    NavigationActivity_.super.onRoutePointReached(p);
                } catch (Throwable exception) {
                    // Any Throwable, errors included, is passed to the process-wide default
                    // handler instead of being lost inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        });
    }

    @Override
    public void showMarkerInfo(final MapMarker marker) {
        // Same main-thread hand-off as updateTrackButton. The marker is captured at call time.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.showMarkerInfo(marker);
            }

        }
        , 0);
    }

    @Override
    void startRouting() {
        // Routing is deferred to the main thread like updateTrackButton. Code placed after a
        // startRouting() call can run before routing actually starts.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.startRouting();
            }

        }
        , 0);
    }

    @Override
    public void onNavigationResumed() {
        // Whatever thread reports the resume, the superclass handler runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.onNavigationResumed();
            }

        }
        , 0);
    }

    @Override
    void updateNightMode(final boolean nightMode) {
        // The flag is captured at call time. Two quick calls from the same thread are applied in
        // posting order, each with its own value.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.updateNightMode(nightMode);
            }

        }
        , 0);
    }

    @Override
    public void onNavigationStopped() {
        // A stop posted after a resume from the same thread runs after it, because both go through
        // the main looper queue in order.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.onNavigationStopped();
            }

        }
        , 0);
    }

    @Override
    public void showTrafficEventInfo(final TrafficEvent event, final GeoCoordinate coordinate) {
        // Both arguments are captured when this is called and passed unchanged to the superclass
        // on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.showTrafficEventInfo(event, coordinate);
            }

        }
        , 0);
    }

    @Override
    public void showRoutePointInfo(final RoutePoint currentRoutePoint, final boolean next) {
        // The route point and the next flag are captured and forwarded unchanged on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.showRoutePointInfo(currentRoutePoint, next);
            }

        }
        , 0);
    }

    @Override
    void setupNavigationMethod() {
        // Unlike startRouting and updateTrackButton, the setup runs on a background thread. It
        // can therefore overlap with anything those two later run on the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    NavigationActivity_.super.setupNavigationMethod();
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        });
    }

    @Override
    public void updateTrackState(final TrackController.TrackState nextTrackState) {
        // The new state is applied by a posted task. When this is called from the main thread,
        // code that runs right after the call still sees the old state until that task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.updateTrackState(nextTrackState);
            }

        }
        , 0);
    }

    /**
     * Required by HasViews so that onViewChanged can look up views through the notifier. It
     * returns whatever Activity.findViewById gives, which is null when the id is absent from the
     * current layout. The unchecked cast to T fails only at the assignment site, if the view has a
     * different type.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Rebinds every view field from the current layout, then attaches click handlers and finally
     * calls setupDrawer. An id missing from the layout leaves its field null and skips that
     * listener. A view of an unexpected class makes the cast throw ClassCastException, which stops
     * the rest of the binding.
     */
    @Override
    public void onViewChanged(HasViews view_notifier) {
        navigateButton = ((ImageButton) view_notifier.internalFindViewById(R.id.navigate));
        toolbar = ((Toolbar) view_notifier.internalFindViewById(R.id.toolbar));
        bottomBar = ((ConstraintLayout) view_notifier.internalFindViewById(R.id.navigationTopBar));
        mapFrame = ((FrameLayout) view_notifier.internalFindViewById(R.id.navigationBottom));
        // eventBanner and sheetShade are held as plain View, so a view of any class fits these
        // ids.
        eventBanner = view_notifier.internalFindViewById(R.id.editorStart);
        useRouteText = ((TextView) view_notifier.internalFindViewById(R.id.editorStartText));
        topLayout = ((FrameLayout) view_notifier.internalFindViewById(R.id.bottomsheet));
        etaLayout = ((LinearLayout) view_notifier.internalFindViewById(R.id.bottomsheetRoute));
        infoLayout = ((RelativeLayout) view_notifier.internalFindViewById(R.id.bottomsheetTabDuration));
        etaText = ((TextView) view_notifier.internalFindViewById(R.id.routeTimeValue));
        arrivalText = ((TextView) view_notifier.internalFindViewById(R.id.routeTimeAbsolute));
        arrivalBadge = ((ImageView) view_notifier.internalFindViewById(R.id.routeTimeLive));
        nameLayout = ((LinearLayout) view_notifier.internalFindViewById(R.id.bottomsheetTabDistance));
        distanceText = ((TextView) view_notifier.internalFindViewById(R.id.routeDistanceValue));
        bottomSheetTabMode = ((FrameLayout) view_notifier.internalFindViewById(R.id.bottomsheetTabMode));
        modeIcon = ((ImageView) view_notifier.internalFindViewById(R.id.routeModeImage));
        routeNameText = ((TextView) view_notifier.internalFindViewById(R.id.bottomsheetTabDestination));
        statusWidget = ((StatusWidget) view_notifier.internalFindViewById(R.id.toast));
        routeDetailsLayout = ((RelativeLayout) view_notifier.internalFindViewById(R.id.navActionTrack));
        trackButton = ((ImageView) view_notifier.internalFindViewById(R.id.navActionTrackIcon));
        trackLabel = ((TextView) view_notifier.internalFindViewById(R.id.navActionTrackText));
        blinkView = ((ImageView) view_notifier.internalFindViewById(R.id.navActionTrackPip));
        fuelLayout = ((RelativeLayout) view_notifier.internalFindViewById(R.id.navActionFuel));
        fuelIcon = ((ImageView) view_notifier.internalFindViewById(R.id.navActionFuelIcon));
        fuelText = ((TextView) view_notifier.internalFindViewById(R.id.navActionFuelText));
        trafficLayout = ((RelativeLayout) view_notifier.internalFindViewById(R.id.navActionAlert));
        alertIcon = ((ImageView) view_notifier.internalFindViewById(R.id.navActionAlertIcon));
        alertText = ((TextView) view_notifier.internalFindViewById(R.id.navActionAlertText));
        menuLayout = ((ConstraintLayout) view_notifier.internalFindViewById(R.id.trackBubble));
        playPauseButton = ((ImageButton) view_notifier.internalFindViewById(R.id.trackBubblePause));
        doneButton = ((ImageButton) view_notifier.internalFindViewById(R.id.trackBubbleFinish));
        captureButton = ((ImageButton) view_notifier.internalFindViewById(R.id.trackBubbleMoment));
        statsButton = ((ImageButton) view_notifier.internalFindViewById(R.id.trackBubbleStats));
        mapContainer = ((FrameLayout) view_notifier.internalFindViewById(R.id.mapHolder));
        mapLoader = ((LinearLayout) view_notifier.internalFindViewById(R.id.mapLoader));
        drawerLayout = ((DrawerLayout) view_notifier.internalFindViewById(R.id.navigationRoot));
        contentLayout = ((ConstraintLayout) view_notifier.internalFindViewById(R.id.drawerNavigate));
        realisticView = ((ImageView) view_notifier.internalFindViewById(R.id.realisticViewImage));
        navigationIcon = ((ImageView) view_notifier.internalFindViewById(R.id.directionImage));
        navigationLabel = ((TextView) view_notifier.internalFindViewById(R.id.adviceStreet));
        infoText = ((TextView) view_notifier.internalFindViewById(R.id.adviceDistance));
        extraLayout = ((LinearLayout) view_notifier.internalFindViewById(R.id.directionLanes));
        progressText = ((TextView) view_notifier.internalFindViewById(R.id.navRemainingTime));
        feedbackText = ((TextView) view_notifier.internalFindViewById(R.id.navRemainingDistance));
        arrivalLabel = ((TextView) view_notifier.internalFindViewById(R.id.navEndTime));
        bottomLayout = ((LinearLayout) view_notifier.internalFindViewById(R.id.navSpeedContainer));
        speedLabel = ((TextView) view_notifier.internalFindViewById(R.id.navSpeedLimit));
        speedText = ((TextView) view_notifier.internalFindViewById(R.id.navSpeedCurrent));
        mapControlsLayout = ((ConstraintLayout) view_notifier.internalFindViewById(R.id.navPause));
        mapButtonsLayout = ((ConstraintLayout) view_notifier.internalFindViewById(R.id.navSkip));
        overviewLayout = ((FrameLayout) view_notifier.internalFindViewById(R.id.navRecenter));
        pausedLayout = ((LinearLayout) view_notifier.internalFindViewById(R.id.navPauseResume));
        statusText = ((TextView) view_notifier.internalFindViewById(R.id.navPauseResumeTitle));
        searchWrapper = ((RelativeLayout) view_notifier.internalFindViewById(R.id.navSearch));
        searchCloseButton = ((ImageButton) view_notifier.internalFindViewById(R.id.navSearchExit));
        contentFrame = ((FrameLayout) view_notifier.internalFindViewById(R.id.navSearchWrapper));
        bottomSheetView = ((NestedScrollView) view_notifier.internalFindViewById(R.id.navQASheet));
        progressBar = ((ProgressBar) view_notifier.internalFindViewById(R.id.sheetProgress));
        skipText = ((TextView) view_notifier.internalFindViewById(R.id.sheetDialogTitle));
        iconView = ((ImageView) view_notifier.internalFindViewById(R.id.sheetIcon));
        titleText = ((TextView) view_notifier.internalFindViewById(R.id.sheetTitle));
        descriptionText = ((TextView) view_notifier.internalFindViewById(R.id.sheetSubtitle));
        previousButton = ((ImageView) view_notifier.internalFindViewById(R.id.sheetPrevious));
        nextButton = ((ImageView) view_notifier.internalFindViewById(R.id.sheetNext));
        onRouteBadge = ((TextView) view_notifier.internalFindViewById(R.id.trafficOnRoute));
        subdescriptionText = ((TextView) view_notifier.internalFindViewById(R.id.sheetSecondary));
        updatedText = ((TextView) view_notifier.internalFindViewById(R.id.sheetUpdated));
        pointActionButton = ((Button) view_notifier.internalFindViewById(R.id.sheetClose));
        confirmButton = ((Button) view_notifier.internalFindViewById(R.id.sheetAdd));
        dismissButton = ((Button) view_notifier.internalFindViewById(R.id.sheetLargeCancel));
        sheetShade = view_notifier.internalFindViewById(R.id.navSheetShadow);
        // The two layers shown only while navigating, around the guidance row.
        routeButtonsLayout = ((FrameLayout) view_notifier.internalFindViewById(R.id.navRouteButtons));
        routeInfoLayout = ((LinearLayout) view_notifier.internalFindViewById(R.id.navRouteInfo));
        // These seven views only receive click listeners and are not stored in fields.
        View bottomsheetTabSettingsView = view_notifier.internalFindViewById(R.id.bottomsheetTabSettings);
        View drawerSettingsView = view_notifier.internalFindViewById(R.id.drawerSettings);
        View navMenuView = view_notifier.internalFindViewById(R.id.navMenu);
        View drawerSearchView = view_notifier.internalFindViewById(R.id.drawerSearch);
        View drawerFavoriteView = view_notifier.internalFindViewById(R.id.drawerFavorite);
        View drawerNightView = view_notifier.internalFindViewById(R.id.drawerNight);
        View drawerExitView = view_notifier.internalFindViewById(R.id.drawerExit);
        // Each listener is attached only when its view exists, so a layout without one of these
        // ids still binds the rest.
        if (eventBanner!= null) {
            eventBanner.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.copyRouteAndEdit();
                }

            });
        }
        if (fuelLayout!= null) {
            fuelLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.showFuelStation();
                }

            });
        }
        if (trafficLayout!= null) {
            trafficLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.showTrafficEvent();
                }

            });
        }
        if (routeDetailsLayout!= null) {
            routeDetailsLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.toggleMenu();
                }

            });
        }
        if (playPauseButton!= null) {
            playPauseButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onTrackToggle();
                }

            });
        }
        if (doneButton!= null) {
            doneButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.uploadTrack();
                }

            });
        }
        if (captureButton!= null) {
            captureButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onTrackSaved();
                }

            });
        }
        if (statsButton!= null) {
            statsButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.openStatistics();
                }

            });
        }
        if (navigateButton!= null) {
            navigateButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.startNavigationClicked();
                }

            });
            // Returning true consumes the long press, so lifting the finger afterwards does not
            // also fire startNavigationClicked.
            navigateButton.setOnLongClickListener(new View.OnLongClickListener() {


                @Override
                public boolean onLongClick(View view) {
                    NavigationActivity_.this.startNavigationFromFab();
                    return true;
                }

            });
        }
        // bottomSheetTabMode, bottomsheetTabSettings and drawerSettings all lead to the same
        // showRouteSettings handler.
        if (bottomSheetTabMode!= null) {
            bottomSheetTabMode.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.showRouteSettings();
                }

            });
        }
        if (bottomsheetTabSettingsView!= null) {
            bottomsheetTabSettingsView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.showRouteSettings();
                }

            });
        }
        if (drawerSettingsView!= null) {
            drawerSettingsView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.showRouteSettings();
                }

            });
        }
        if (navMenuView!= null) {
            navMenuView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.toggleDrawer();
                }

            });
        }
        if (mapControlsLayout!= null) {
            mapControlsLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.pauseFromMenu();
                }

            });
        }
        if (pausedLayout!= null) {
            pausedLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.resumeFromMenu();
                }

            });
        }
        // One view has two actions: a tap calls skipNextWaypoint and a long press calls
        // skipWaypoint. The long press returns true, so the tap handler does not also run.
        if (mapButtonsLayout!= null) {
            mapButtonsLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.skipNextWaypoint();
                }

            });
            mapButtonsLayout.setOnLongClickListener(new View.OnLongClickListener() {


                @Override
                public boolean onLongClick(View view) {
                    NavigationActivity_.this.skipWaypoint();
                    return true;
                }

            });
        }
        if (overviewLayout!= null) {
            overviewLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.recenterFromMenu();
                }

            });
        }
        if (drawerSearchView!= null) {
            drawerSearchView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.showSearch();
                }

            });
        }
        if (drawerFavoriteView!= null) {
            drawerFavoriteView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.showQuickSettings();
                }

            });
        }
        if (drawerNightView!= null) {
            drawerNightView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.showMapThemeDialog();
                }

            });
        }
        if (contentLayout!= null) {
            contentLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.openSettings();
                }

            });
        }
        if (drawerExitView!= null) {
            drawerExitView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.closeSheetAndBack();
                }

            });
        }
        if (previousButton!= null) {
            previousButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.previousRoutePoint();
                }

            });
        }
        if (nextButton!= null) {
            nextButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.nextRoutePoint();
                }

            });
        }
        if (pointActionButton!= null) {
            pointActionButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.goBack();
                }

            });
        }
        if (realisticView!= null) {
            realisticView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.hideRealisticView();
                }

            });
        }
        // setupDrawer() runs last, after every field and listener above is bound.
        setupDrawer();
    }

    /**
     * Builds a launching intent aimed at NavigationActivity_ rather than the base class, so a
     * launch goes through the onCreate above. Extras set here become the values that
     * readIntentExtras reads.
     */
    public static class ActivityBuilder_
        extends ActivityIntentBuilder<NavigationActivity_.ActivityBuilder_>
    {

        private Fragment frameworkFragment;
        private androidx.fragment.app.Fragment supportFragment;

        public ActivityBuilder_(Context context) {
            super(context, NavigationActivity_.class);
        }

        /**
         * Chooses who starts the activity, in a fixed order: the support fragment if set, else the
         * framework fragment, else the context when it is an Activity. Only in these three cases
         * can a result come back under requestCode. Otherwise a plain startActivity is used and
         * requestCode is ignored.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (frameworkFragment!= null) {
                    frameworkFragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stores the method under the "method" key, the same key readIntentExtras reads. For
         * example, launching createBuilder(context).withMethod(m) makes the new activity restore m
         * into navigationMethod. It returns the builder for chaining.
         */
        public NavigationActivity_.ActivityBuilder_ withMethod(NavigationMethod method) {
            return super.extra("method", method);
        }

    }

}
