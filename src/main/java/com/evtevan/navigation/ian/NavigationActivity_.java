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
import com.evtevan.navigation.ian.track.MapViewHelper_;
import com.evtevan.navigation.ian.track.PermissionHelper2_;
import com.evtevan.navigation.ian.track.SettingsHelper_;
import com.evtevan.navigation.ian.track.StyleHelper_;
import com.evtevan.navigation.ian.track.TrackController;
import com.evtevan.navigation.ian.track.TrackControllerSingleton_;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.TrackSessionPreferences;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.ClockHelper_;
import com.evtevan.navigation.util.ConnectivityHelper_;
import com.evtevan.navigation.util.PreferenceDistanceConverter_;
import com.evtevan.navigation.util.SharedNightModeChecker_;
import com.evtevan.navigation.util.SharedRouteDatabase_;
import com.evtevan.navigation.widget.StatusWidget;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of NavigationActivity that fills its fields before the superclass onCreate runs. It
 * binds views and click handlers each time a content view is set, and moves some callbacks onto
 * the main thread or a background thread.
 */
public final class NavigationActivity_
    extends NavigationActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds this activity's view-changed listener. Every setContentView overload below notifies
     * it.
     */
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Route view notifications to this activity while the superclass sets up its layout
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewInjector);
        // init_ must run before super.onCreate so the superclass sees populated fields. It must
        // also run while viewInjector is the current notifier, so the listener registration in
        // init_ lands on it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier keeps later registrations elsewhere from attaching to
        // this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Each activity gets its own preference wrappers, while the helpers come from getInstance_
     * factories. Intent extras are read last, once every field they might interact with is set.
     */
    private void init_(Bundle savedInstanceState) {
        trackSessionPreferences = new TrackSessionPreferences(this);
        settingsPreferences = new SettingsPreferences(this);
        userPreferences = new UserPreferences(this);
        // Registers with whichever notifier is current, so this only reaches viewInjector when
        // called between the two replaceNotifier calls in onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        trackController = TrackControllerSingleton_.getInstance_(this);
        audioHelper = AudioHelper_.getInstance_(this);
        mapViewHelper = MapViewHelper_.getInstance_(this);
        settingsHelper = SettingsHelper_.getInstance_(this);
        localeHelper = LocaleHelper_.getInstance_(this);
        styleHelper = StyleHelper_.getInstance_(this);
        displayHelper = DisplayHelper_.getInstance_(this);
        permissionHelper = PermissionHelper2_.getInstance_(this);
        distanceConverter = PreferenceDistanceConverter_.getInstance_(this);
        clockHelper = ClockHelper_.getInstance_(this);
        nightModeChecker = SharedNightModeChecker_.getInstance_(this);
        connectivityHelper = ConnectivityHelper_.getInstance_(this);
        routeDatabase = SharedRouteDatabase_.getInstance_(this);
        clock = NavigationClock_.getInstance_(this);
        readIntentExtras();
    }

    /**
     * A field is overwritten only when its key is present. An intent lacking "method" or "debug"
     * keeps the value from an earlier intent, and a null extras bundle changes nothing.
     */
    private void readIntentExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("method")) {
                // Throws ClassCastException if the parcelable stored under "method" is not a
                // NavigationMethod.
                navigationMethod = ((NavigationMethod) extras_.getParcelable("method"));
            }
            if (extras_.containsKey("debug")) {
                debugMode = extras_.getBoolean("debug");
            }
        }
    }

    /**
     * Every overload notifies the injector, so onViewChanged rebinds the fields. Setting a content
     * view a second time repeats the field binding, the listener setup and init().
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
     * Entry point for building intents that start this class.
     */
    public static NavigationActivity_.ActivityBuilder_ createBuilder(Context context) {
        return new NavigationActivity_.ActivityBuilder_(context);
    }

    /**
     * Keeps navigationMethod and debugMode in step with the replacement intent. An intent that
     * reaches the activity without passing through setIntent is not re-read.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        readIntentExtras();
    }

    /**
     * Posted to the main thread with no delay. The call returns before the superclass method runs,
     * even when the caller is already on the main thread.
     */
    @Override
    void onPauseInternal() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.onPauseInternal();
            }

        }
        , 0);
    }

    @Override
    public void onRoutePointReached(final RoutePoint p) {
        // The superclass handler runs off the main thread, so it must not touch views directly.
        // This call returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    NavigationActivity_.super.onRoutePointReached(p);
                } catch (Throwable exception) {
                    // Failures go to the default uncaught-exception handler on the worker thread
                    // rather than being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        });
    }

    @Override
    public void onMarkerTapped(final MapMarker marker) {
        // Same main-thread hand-off as onPauseInternal. The marker is captured at call time.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.onMarkerTapped(marker);
            }

        }
        , 0);
    }

    @Override
    void onStartInternal() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.onStartInternal();
            }

        }
        , 0);
    }

    @Override
    public void onNavigationResumed() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.onNavigationResumed();
            }

        }
        , 0);
    }

    @Override
    void onNavigationModeChanged(final boolean landscape) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.onNavigationModeChanged(landscape);
            }

        }
        , 0);
    }

    @Override
    public void onNavigationStopped() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.onNavigationStopped();
            }

        }
        , 0);
    }

    @Override
    public void onTrafficEventDetected(final TrafficEvent event, final GeoCoordinate coordinate) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.onTrafficEventDetected(event, coordinate);
            }

        }
        , 0);
    }

    @Override
    public void onRoutePointChanged(final RoutePoint currentRoutePoint, final boolean isLastRoutePoint) {
        // Both arguments are captured at call time. Callbacks posted from one thread reach the
        // superclass in the order they were posted.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.onRoutePointChanged(currentRoutePoint, isLastRoutePoint);
            }

        }
        , 0);
    }

    @Override
    void onResumeInternal() {
        // Unlike onStartInternal and onPauseInternal, resume work runs on a background thread. It
        // can therefore overlap with anything those two later run on the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    NavigationActivity_.super.onResumeInternal();
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        });
    }

    @Override
    public void onRouteOptionsChanged(final TrackController.TrackState nextTrackState) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationActivity_.super.onRouteOptionsChanged(nextTrackState);
            }

        }
        , 0);
    }

    /**
     * Returns null when the id is not in the current view hierarchy.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Runs after each content view change. Ids missing from the layout leave their fields null. A
     * cast throws ClassCastException if the layout uses a different widget type for that id.
     */
    @Override
    public void onViewChanged(HasViews view_notifier) {
        navigateButton = ((ImageButton) view_notifier.internalFindViewById(R.id.navigate));
        toolbar = ((Toolbar) view_notifier.internalFindViewById(R.id.toolbar));
        navigationTopBar = ((ConstraintLayout) view_notifier.internalFindViewById(R.id.navigationTopBar));
        navigationBottom = ((FrameLayout) view_notifier.internalFindViewById(R.id.navigationBottom));
        editorStart = view_notifier.internalFindViewById(R.id.editorStart);
        editorStartText = ((TextView) view_notifier.internalFindViewById(R.id.editorStartText));
        bottomSheet = ((FrameLayout) view_notifier.internalFindViewById(R.id.bottomsheet));
        bottomSheetRoute = ((LinearLayout) view_notifier.internalFindViewById(R.id.bottomsheetRoute));
        bottomSheetTabDuration = ((RelativeLayout) view_notifier.internalFindViewById(R.id.bottomsheetTabDuration));
        routeTimeValue = ((TextView) view_notifier.internalFindViewById(R.id.routeTimeValue));
        routeTimeAbsolute = ((TextView) view_notifier.internalFindViewById(R.id.routeTimeAbsolute));
        routeTimeLive = ((ImageView) view_notifier.internalFindViewById(R.id.routeTimeLive));
        bottomSheetTabDistance = ((LinearLayout) view_notifier.internalFindViewById(R.id.bottomsheetTabDistance));
        routeDistanceValue = ((TextView) view_notifier.internalFindViewById(R.id.routeDistanceValue));
        bottomSheetTabMode = ((FrameLayout) view_notifier.internalFindViewById(R.id.bottomsheetTabMode));
        routeModeImage = ((ImageView) view_notifier.internalFindViewById(R.id.routeModeImage));
        bottomSheetTabDestination = ((TextView) view_notifier.internalFindViewById(R.id.bottomsheetTabDestination));
        toast = ((StatusWidget) view_notifier.internalFindViewById(R.id.toast));
        navActionTrack = ((RelativeLayout) view_notifier.internalFindViewById(R.id.navActionTrack));
        navActionTrackIcon = ((ImageView) view_notifier.internalFindViewById(R.id.navActionTrackIcon));
        navActionTrackText = ((TextView) view_notifier.internalFindViewById(R.id.navActionTrackText));
        navActionTrackPip = ((ImageView) view_notifier.internalFindViewById(R.id.navActionTrackPip));
        navActionFuel = ((RelativeLayout) view_notifier.internalFindViewById(R.id.navActionFuel));
        navActionFuelIcon = ((ImageView) view_notifier.internalFindViewById(R.id.navActionFuelIcon));
        navActionFuelText = ((TextView) view_notifier.internalFindViewById(R.id.navActionFuelText));
        navActionAlert = ((RelativeLayout) view_notifier.internalFindViewById(R.id.navActionAlert));
        navActionAlertIcon = ((ImageView) view_notifier.internalFindViewById(R.id.navActionAlertIcon));
        navActionAlertText = ((TextView) view_notifier.internalFindViewById(R.id.navActionAlertText));
        trackBubble = ((ConstraintLayout) view_notifier.internalFindViewById(R.id.trackBubble));
        trackBubblePause = ((ImageButton) view_notifier.internalFindViewById(R.id.trackBubblePause));
        trackBubbleFinish = ((ImageButton) view_notifier.internalFindViewById(R.id.trackBubbleFinish));
        trackBubbleMoment = ((ImageButton) view_notifier.internalFindViewById(R.id.trackBubbleMoment));
        trackBubbleStats = ((ImageButton) view_notifier.internalFindViewById(R.id.trackBubbleStats));
        mapHolder = ((FrameLayout) view_notifier.internalFindViewById(R.id.mapHolder));
        mapLoader = ((LinearLayout) view_notifier.internalFindViewById(R.id.mapLoader));
        navigationRoot = ((DrawerLayout) view_notifier.internalFindViewById(R.id.navigationRoot));
        drawerNavigate = ((ConstraintLayout) view_notifier.internalFindViewById(R.id.drawerNavigate));
        realisticViewImage = ((ImageView) view_notifier.internalFindViewById(R.id.realisticViewImage));
        directionImage = ((ImageView) view_notifier.internalFindViewById(R.id.directionImage));
        adviceStreet = ((TextView) view_notifier.internalFindViewById(R.id.adviceStreet));
        adviceDistance = ((TextView) view_notifier.internalFindViewById(R.id.adviceDistance));
        directionLanes = ((LinearLayout) view_notifier.internalFindViewById(R.id.directionLanes));
        navRemainingTime = ((TextView) view_notifier.internalFindViewById(R.id.navRemainingTime));
        navRemainingDistance = ((TextView) view_notifier.internalFindViewById(R.id.navRemainingDistance));
        navEndTime = ((TextView) view_notifier.internalFindViewById(R.id.navEndTime));
        navSpeedContainer = ((LinearLayout) view_notifier.internalFindViewById(R.id.navSpeedContainer));
        navSpeedLimit = ((TextView) view_notifier.internalFindViewById(R.id.navSpeedLimit));
        navSpeedCurrent = ((TextView) view_notifier.internalFindViewById(R.id.navSpeedCurrent));
        navPause = ((ConstraintLayout) view_notifier.internalFindViewById(R.id.navPause));
        navSkip = ((ConstraintLayout) view_notifier.internalFindViewById(R.id.navSkip));
        navRecenter = ((FrameLayout) view_notifier.internalFindViewById(R.id.navRecenter));
        navPauseResume = ((LinearLayout) view_notifier.internalFindViewById(R.id.navPauseResume));
        navPauseResumeTitle = ((TextView) view_notifier.internalFindViewById(R.id.navPauseResumeTitle));
        navSearch = ((RelativeLayout) view_notifier.internalFindViewById(R.id.navSearch));
        navSearchExit = ((ImageButton) view_notifier.internalFindViewById(R.id.navSearchExit));
        navSearchWrapper = ((FrameLayout) view_notifier.internalFindViewById(R.id.navSearchWrapper));
        navQASheet = ((NestedScrollView) view_notifier.internalFindViewById(R.id.navQASheet));
        sheetProgress = ((ProgressBar) view_notifier.internalFindViewById(R.id.sheetProgress));
        sheetDialogTitle = ((TextView) view_notifier.internalFindViewById(R.id.sheetDialogTitle));
        sheetIcon = ((ImageView) view_notifier.internalFindViewById(R.id.sheetIcon));
        sheetTitle = ((TextView) view_notifier.internalFindViewById(R.id.sheetTitle));
        sheetSubtitle = ((TextView) view_notifier.internalFindViewById(R.id.sheetSubtitle));
        sheetPrevious = ((ImageView) view_notifier.internalFindViewById(R.id.sheetPrevious));
        sheetNext = ((ImageView) view_notifier.internalFindViewById(R.id.sheetNext));
        trafficOnRoute = ((TextView) view_notifier.internalFindViewById(R.id.trafficOnRoute));
        sheetSecondary = ((TextView) view_notifier.internalFindViewById(R.id.sheetSecondary));
        sheetUpdated = ((TextView) view_notifier.internalFindViewById(R.id.sheetUpdated));
        sheetClose = ((Button) view_notifier.internalFindViewById(R.id.sheetClose));
        sheetAdd = ((Button) view_notifier.internalFindViewById(R.id.sheetAdd));
        sheetLargeCancel = ((Button) view_notifier.internalFindViewById(R.id.sheetLargeCancel));
        navSheetShadow = view_notifier.internalFindViewById(R.id.navSheetShadow);
        // These views are looked up only to attach listeners and are not kept in fields.
        View bottomsheetTabSettingsView = view_notifier.internalFindViewById(R.id.bottomsheetTabSettings);
        View drawerSettingsView = view_notifier.internalFindViewById(R.id.drawerSettings);
        View navMenuView = view_notifier.internalFindViewById(R.id.navMenu);
        View drawerSearchView = view_notifier.internalFindViewById(R.id.drawerSearch);
        View drawerFavoriteView = view_notifier.internalFindViewById(R.id.drawerFavorite);
        View drawerNightView = view_notifier.internalFindViewById(R.id.drawerNight);
        View drawerExitView = view_notifier.internalFindViewById(R.id.drawerExit);
        // A listener is attached only when its view exists, so a layout without a given id simply
        // offers no such action.
        if (editorStart!= null) {
            editorStart.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onEditorStartClicked();
                }

            });
        }
        if (navActionFuel!= null) {
            navActionFuel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onFuelActionClicked();
                }

            });
        }
        if (navActionAlert!= null) {
            navActionAlert.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onAlertActionClicked();
                }

            });
        }
        if (navActionTrack!= null) {
            navActionTrack.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onTrackActionClicked();
                }

            });
        }
        if (trackBubblePause!= null) {
            trackBubblePause.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onTrackPauseClicked();
                }

            });
        }
        if (trackBubbleFinish!= null) {
            trackBubbleFinish.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onTrackFinishClicked();
                }

            });
        }
        if (trackBubbleMoment!= null) {
            trackBubbleMoment.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onTrackMomentClicked();
                }

            });
        }
        if (trackBubbleStats!= null) {
            trackBubbleStats.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onTrackStatsClicked();
                }

            });
        }
        if (navigateButton!= null) {
            navigateButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onNavigateClicked();
                }

            });
            navigateButton.setOnLongClickListener(new View.OnLongClickListener() {


                @Override
                public boolean onLongClick(View view) {
                    NavigationActivity_.this.onNavigateLongClicked();
                    // Returning true consumes the long press, so the plain click handler does not
                    // also fire.
                    return true;
                }

            });
        }
        // bottomSheetTabMode, bottomsheetTabSettings and drawerSettings all lead to the same
        // onSettingsClicked handler.
        if (bottomSheetTabMode!= null) {
            bottomSheetTabMode.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onSettingsClicked();
                }

            });
        }
        if (bottomsheetTabSettingsView!= null) {
            bottomsheetTabSettingsView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onSettingsClicked();
                }

            });
        }
        if (drawerSettingsView!= null) {
            drawerSettingsView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onSettingsClicked();
                }

            });
        }
        if (navMenuView!= null) {
            navMenuView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onMenuClicked();
                }

            });
        }
        if (navPause!= null) {
            navPause.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onPauseClicked();
                }

            });
        }
        if (navPauseResume!= null) {
            navPauseResume.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onPauseResumeClicked();
                }

            });
        }
        if (navSkip!= null) {
            navSkip.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onSkipClicked();
                }

            });
            navSkip.setOnLongClickListener(new View.OnLongClickListener() {


                @Override
                public boolean onLongClick(View view) {
                    NavigationActivity_.this.onSkipLongClicked();
                    return true;
                }

            });
        }
        if (navRecenter!= null) {
            navRecenter.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onRecenterClicked();
                }

            });
        }
        if (drawerSearchView!= null) {
            drawerSearchView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onDrawerSearchClicked();
                }

            });
        }
        if (drawerFavoriteView!= null) {
            drawerFavoriteView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onDrawerFavoriteClicked();
                }

            });
        }
        if (drawerNightView!= null) {
            drawerNightView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onDrawerNightClicked();
                }

            });
        }
        if (drawerNavigate!= null) {
            drawerNavigate.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onDrawerNavigateClicked();
                }

            });
        }
        if (drawerExitView!= null) {
            drawerExitView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onDrawerExitClicked();
                }

            });
        }
        if (sheetPrevious!= null) {
            sheetPrevious.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onSheetPreviousClicked();
                }

            });
        }
        if (sheetNext!= null) {
            sheetNext.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onSheetNextClicked();
                }

            });
        }
        if (sheetClose!= null) {
            sheetClose.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onSheetCloseClicked();
                }

            });
        }
        if (realisticViewImage!= null) {
            realisticViewImage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationActivity_.this.onRealisticViewClicked();
                }

            });
        }
        // init() runs last, after every field and listener above is bound.
        init();
    }

    /**
     * Intent builder targeting this class. Extras set here are read back in readIntentExtras.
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
         * Launch precedence is support fragment, then framework fragment, then an activity
         * context. Any other context starts the activity plainly, ignoring requestCode, so no
         * result comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                // lastOptions is not passed on this path.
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
         * The key must stay "method" to match readIntentExtras.
         */
        public NavigationActivity_.ActivityBuilder_ withMethod(NavigationMethod method) {
            return super.extra("method", method);
        }

    }

}
