/*
 * Activity for one track, built on TrackDetailActivity. onCreate installs its own notifier, runs
 * init_ to create the preference, connectivity, database, clock and distance helpers, and reads
 * the track id before the superclass onCreate runs. Each content view change calls onViewChanged,
 * which looks up every view field and then runs setupToolbar, setupViews and showDetails.
 * setIntent reads the extras again, and IntentBuilder creates the launch intent with a trackID
 * extra.
 */
package com.evtevan.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.ClockHelper;
import com.evtevan.navigation.util.ConnectivityHelper;
import com.evtevan.navigation.util.PreferenceDistanceConverter;
import com.evtevan.navigation.util.SharedRouteDatabase;
import com.evtevan.navigation.widget.StatusWidget;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that assigns the collaborator and view fields TrackDetailActivity uses, and provides internalFindViewById
 * and onViewChanged for HasViews and OnViewChangedListener.
 */
public final class TrackViewMapActivity_ extends TrackDetailActivity
    implements HasViews, org.androidannotations.api.view.OnViewChangedListener
{

    /**
     * init_ registers this activity with this notifier, and each setContentView override fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    /**
     * The collaborators are assigned before readIntentExtras calls loadTrack, and all of this runs
     * before super.onCreate.
     */
    private void init_(Bundle savedInstanceState) {
        userPreferences = new UserPreferences(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionChecker = ConnectivityHelper.getInstance(this);
        repository = SharedRouteDatabase.getInstance(this);
        displayUtils = ClockHelper.getInstance(this);
        geoUtils = PreferenceDistanceConverter.create(this);
        readIntentExtras();
    }

    /**
     * requestedTrackId keeps its previous value when there are no extras or no "trackID" key. loadTrack is
     * called in every case.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt is reached only when the key is present, so a missing key does not overwrite
            // requestedTrackId with getInt's default of 0.
            if (extras.containsKey("trackID")) {
                requestedTrackId = extras.getInt("trackID");
            }
        }
        loadTrack();
    }

    public static IntentBuilder createIntentBuilder(Context context) {
        return new IntentBuilder(context);
    }

    /**
     * Uses fragment.getActivity() as the context and keeps the fragment, so startForResult
     * launches through it and the result goes to that fragment.
     */
    public static IntentBuilder createFragmentBuilder(Fragment fragment) {
        return new IntentBuilder(fragment);
    }

    // Runs the superclass implementation on the UI thread.
    @Override
    void refreshUi() {
        // Hands UiThreadExecutor.runTask an empty id and a delay of 0, so the superclass body runs
        // on the UI thread.
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TrackViewMapActivity_.super.refreshUi();
            }

        }
        , 0);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Every field is assigned before setupToolbar, setupViews and showDetails run, so those
        // calls can use any of them. An id missing from the layout leaves its field null. The
        // three lookups without a cast get their type inferred from the field.
        topBar = ((ViewGroup) hasViews.internalFindViewById(R.id.topbar));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        statusWidget = ((StatusWidget) hasViews.internalFindViewById(R.id.toast));
        mapView = ((FrameLayout) hasViews.internalFindViewById(R.id.map));
        loadingView = ((LinearLayout) hasViews.internalFindViewById(R.id.mapLoader));
        bottomSheetGradient = hasViews.internalFindViewById(R.id.bottomsheetGradient);
        bottomSheet = ((FrameLayout) hasViews.internalFindViewById(R.id.bottomsheet));
        shareButton = ((ImageButton) hasViews.internalFindViewById(R.id.shareFAB));
        distanceTab = ((LinearLayout) hasViews.internalFindViewById(R.id.bottomsheetTabDistance));
        durationTab = ((LinearLayout) hasViews.internalFindViewById(R.id.bottomsheetTabDuration));
        statisticsRow = ((LinearLayout) hasViews.internalFindViewById(R.id.bottomsheetTabStats));
        comingSoonButton = ((LinearLayout) hasViews.internalFindViewById(R.id.bottomsheetTabMoments));
        durationText = ((TextView) hasViews.internalFindViewById(R.id.trackTimeValue));
        distanceText = ((TextView) hasViews.internalFindViewById(R.id.trackDistanceValue));
        contentLayout = hasViews.internalFindViewById(R.id.contentLayout);
        footerLayout = hasViews.internalFindViewById(R.id.footerLayout);
        detailsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.detailsLayout));
        actionsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.actionsLayout));
        statisticsLabel = ((TextView) hasViews.internalFindViewById(R.id.statisticsLabel));
        statisticsIcon = ((ImageView) hasViews.internalFindViewById(R.id.statisticsIcon));
        // These setup calls repeat each time a content view is set.
        setupToolbar();
        setupViews();
        showDetails();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value OnViewChangedNotifier.replaceNotifier returns here is passed back to OnViewChangedNotifier.replaceNotifier after super.onCreate. Keep the two
        // calls paired so the change covers only init_, including its OnViewChangedNotifier.registerOnViewChangedListener(this), and
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after the layout is in place so findViewById in internalFindViewById can reach its views. All three
        // setContentView overloads do this.
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Must follow super.setIntent, because readIntentExtras reads getIntent(). A trackID in
        // the new intent replaces requestedTrackId, and loadTrack runs again.
        super.setIntent(newIntent);
        readIntentExtras();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    /**
     * withTrackId adds the trackID extra that readIntentExtras looks for.
     */
    public static class IntentBuilder
        extends org.androidannotations.api.builder.ActivityIntentBuilder<IntentBuilder>
    {

        /**
         * Set only by the fragment constructor; when it is non-null, startForResult launches
         * through this fragment.
         */
        private Fragment supportFragment;
        private android.app.Fragment frameworkFragment;

        public IntentBuilder(Context context) {
            super(context, TrackViewMapActivity_.class);
        }

        public IntentBuilder(Fragment fragment) {
            super(fragment.getActivity(), TrackViewMapActivity_.class);
            supportFragment = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launcher is chosen in this order: support fragment, framework fragment, then an
            // Activity context through ActivityCompat with the request code. Otherwise
            // startActivity runs on the plain context, which ignores requestCode and returns no
            // result.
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
         * Stores the id as an int extra; for example, withTrackId(5) makes requestedTrackId 5 when
         * the activity reads its extras.
         */
        public TrackViewMapActivity_.IntentBuilder withTrackId(int trackID) {
            return super.extra("trackID", trackID);
        }

    }

}
