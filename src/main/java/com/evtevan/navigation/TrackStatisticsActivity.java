/*
 * Computes and shows statistics for one track: time span, altitude range, distance, moving
 * duration and average speed. loadTrackpoints feeds every stored point for trackId through
 * addTrackpoint, which folds it into running totals, and updateStatistics then formats those
 * totals into the rows in the user's distance units. While the screen is resumed, a local
 * broadcast receiver adds live points of the same track and redraws, so the totals keep growing
 * from where the stored points left off.
 */
package com.evtevan.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.util.DistanceConverter;
import com.evtevan.navigation.util.RouteDatabase;
import com.evtevan.navigation.widget.StatisticsRow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackStatisticsActivity extends AppCompatActivity {

    int trackId;

    Toolbar toolbar;

    StatisticsRow distanceRow, durationRow, startTimeRow, endTimeRow,
            minAltitudeRow, maxAltitudeRow, avgSpeedRow;

    DistanceConverter units;

    RouteDatabase database;

    /**
     * Previous point, used to add segment distance and time; a point marked as start breaks the
     * chain so no segment is counted across it.
     */
    Trackpoint lastPoint = null;

    private BroadcastReceiver trackpointReceiver;

    /**
     * Sentinels that the first real value replaces; maxAltitude still at -Double.MAX_VALUE is how
     * updateStatistics detects that no point had an altitude.
     */
    double minAltitude = Double.MAX_VALUE;
    double maxAltitude = -Double.MAX_VALUE;
    double totalSpeed = 0;
    /**
     * Timestamps are in seconds, which updateStatistics multiplies by 1000 for Date.
     */
    long startSeconds = Long.MAX_VALUE;
    long endSeconds = 0;
    long movingSeconds = 0;
    double distanceKm = 0;

    /**
     * Points are expected in time order so each segment adds a positive duration; lastPoint is set
     * last so the next call measures from this point.
     */
    void addTrackpoint(Trackpoint trackpoint) {
        // Track first and last timestamps
        startSeconds = Math.min(trackpoint.getDateCreated(), startSeconds);
        endSeconds = Math.max(trackpoint.getDateCreated(), endSeconds);

        // Process altitude data
        if (trackpoint.getAltitude() != null) {
            minAltitude = Math.min(minAltitude, trackpoint.getAltitude());
            maxAltitude = Math.max(maxAltitude, trackpoint.getAltitude());
        }

        // Sum up speeds
        totalSpeed += trackpoint.getSpeed();

        // Update distance and moving time
        if (lastPoint != null && !trackpoint.isStart()) {
            // Great-circle distance in kilometers between consecutive points.
            distanceKm += DistanceConverter.haversineKm(lastPoint.getLatitude(),
                    lastPoint.getLongitude(), trackpoint.getLatitude(), trackpoint.getLongitude());
            // Time across a start point is not counted, so pauses between segments stay out of
            // moving time.
            movingSeconds += (trackpoint.getDateCreated() - lastPoint.getDateCreated());
        }
        lastPoint = trackpoint;
    }

    void loadTrackpoints() {
        List<Trackpoint> points = database.getTrackpointsByTrackId(trackId);
        // With no points nothing is formatted and the rows keep their initial values.
        if (points.size() == 0) {
            return;
        }
        for (Trackpoint trackpoint : points) {
            addTrackpoint(trackpoint);
        }

        updateStatistics();
    }

    void updateStatistics() {
        // Calculate average moving speed
        double distanceMetersPerSecond = movingSeconds > 0 ? (distanceKm * 1000) / movingSeconds : 0;

        // Update UI
        minAltitudeRow.setValue(String.format(Locale.getDefault(),
                "%.0f %s", units.toShortDistance(minAltitude),
                getString(units.getDistanceUnit().getShortLabelRes())));
        maxAltitudeRow.setValue(String.format(Locale.getDefault(),
                "%.0f %s", units.toShortDistance(maxAltitude),
                getString(units.getDistanceUnit().getShortLabelRes())));
        avgSpeedRow.setValue(String.format(Locale.getDefault(),
                "%.2f %s", units.toSpeedUnit(distanceMetersPerSecond),
                getString(units.getDistanceUnit().getSpeedLabelRes())));
        distanceRow.setValue(String.format(Locale.getDefault(),
                "%.2f %s", units.toLongDistance(distanceKm * 1000),
                getString(units.getDistanceUnit().getLabelRes())));

        // Format dates
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        Date startDate = new Date();
        startDate.setTime(startSeconds * 1000);
        startTimeRow.setValue(dateFormat.format(startDate) + " " +
                timeFormat.format(startDate));
        Date endDate = new Date();
        endDate.setTime(endSeconds * 1000);
        endTimeRow.setValue(dateFormat.format(endDate) + " " +
                timeFormat.format(endDate));

        // Format travel duration
        long elapsedSeconds = movingSeconds;
        // E.g. 3725 s gives 1 h and 2 min; leftover seconds are not shown.
        int elapsedHours = (int) elapsedSeconds / 3600;
        int elapsedMinutes = (int) elapsedSeconds / 60 % 60;
        int elapsedSecondsValue = (int) elapsedSeconds % 60;
        durationRow.setValue(elapsedHours + getString(R.string.hours_short) + " " +
                elapsedMinutes + getString(R.string.minutes_short));

        // No altitude data
        if (maxAltitude == -Double.MAX_VALUE) {
            minAltitudeRow.setValue("");
            maxAltitudeRow.setValue("");
        }
    }

    void setupToolbar() {
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so this order is
        // required.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.statistics);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each broadcast must carry a Serializable "trackpoint" extra. Without extras,
        // getSerializable is called on null. Points of other tracks are ignored.
        LocalBroadcastManager.getInstance(this).registerReceiver(trackpointReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                Trackpoint trackpoint = (Trackpoint) extras.getSerializable("trackpoint");
                if (trackpoint.getTrackID() != trackId) return;
                addTrackpoint(trackpoint);
                updateStatistics();
            }
        }, new IntentFilter("addTrackpoint"));
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so live points are applied only while the
        // screen is in the foreground; each resume registers a fresh receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(trackpointReceiver);
        super.onPause();
    }


}
