/*
 * Extends TrackStatisticsActivity to supply a distance converter and the route database, read the
 * track ID extra, and bind the statistics rows. onCreate makes this instance's notifier current
 * while initDependencies registers and reads extras, then runs the superclass onCreate, restores
 * the previous notifier and sets statistics_screen. Setting that layout fires onViewChanged, which
 * binds the toolbar and seven StatisticsRow views before calling setupToolbar and loadTrackpoints.
 * StatisticsActivityBuilder launches this subclass with the trackID extra.
 */
package com.evtevan.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.evtevan.navigation.util.PreferenceDistanceConverter;
import com.evtevan.navigation.util.SharedRouteDatabase;
import com.evtevan.navigation.widget.StatisticsRow;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StatisticsActivity_
    extends TrackStatisticsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in initDependencies targets the current notifier, so this instance's
        // notifier is swapped in first and the earlier one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        initDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.statistics_screen);
    }

    private void initDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        units = PreferenceDistanceConverter.create(this);
        database = SharedRouteDatabase.getInstance(this);
        // Reading the extra before super.onCreate means trackId is already set when the superclass
        // body runs.
        readIntentExtras();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        avgSpeedRow = ((StatisticsRow) hasViews.internalFindViewById(R.id.avgSpeed));
        minAltitudeRow = ((StatisticsRow) hasViews.internalFindViewById(R.id.minHeight));
        maxAltitudeRow = ((StatisticsRow) hasViews.internalFindViewById(R.id.maxHeight));
        startTimeRow = ((StatisticsRow) hasViews.internalFindViewById(R.id.beginTime));
        endTimeRow = ((StatisticsRow) hasViews.internalFindViewById(R.id.endTime));
        durationRow = ((StatisticsRow) hasViews.internalFindViewById(R.id.timeSpent));
        distanceRow = ((StatisticsRow) hasViews.internalFindViewById(R.id.distance));
        // Both calls come after every row is bound, so loadTrackpoints can fill rows that are no
        // longer null. They run again if the content view is replaced.
        setupToolbar();
        loadTrackpoints();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    /**
     * A replacement intent updates trackId only if it carries trackID. Without that key, the
     * statistics keep pointing at the earlier track.
     */
    @Override
    public void setIntent(Intent newIntent) {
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

    public static StatisticsActivity_ .StatisticsActivityBuilder intent(Context context) {
        return new StatisticsActivity_ .StatisticsActivityBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * A missing bundle or key leaves trackId at its previous value, which is 0 unless set earlier.
     */
    private void readIntentExtras() {
        Bundle innerExtras_ = getIntent().getExtras();
        if (innerExtras_!= null) {
            if (innerExtras_.containsKey("trackID")) {
                trackId = innerExtras_.getInt("trackID");
            }
        }
    }

    public static class StatisticsActivityBuilder
        extends ActivityIntentBuilder<StatisticsActivityBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public StatisticsActivityBuilder(Context context) {
            super(context, StatisticsActivity_ .class);
        }

        /**
         * Launch priority is support fragment, then platform fragment, then an Activity context.
         * For any other context, startActivity is used and no result comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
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
         * Writes the trackID key that readIntentExtras reads. For example, trackId(5) opens the
         * screen with trackId set to 5.
         */
        public StatisticsActivity_ .StatisticsActivityBuilder trackId(int value) {
            return super.extra("trackID", value);
        }

    }

}
