/*
 * Shows one recorded track. On view setup it loads the track and its trackpoints from the
 * database, then sums distance and elapsed time over consecutive points and fills the distance and
 * duration labels. When the map engine finishes initializing, it draws the track, adds start and
 * finish markers and zooms to every point. The share button is visible only for a track with more
 * than one point, privacy 0 and a nonzero server id. While the activity is resumed, an
 * "uploadQueueFinished" local broadcast reloads the displayed track, so the button can appear once
 * an upload assigns a server id.
 */
package com.evtevan.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.mapping.MapMarker;
import com.evtevan.navigation.objects.TrackLocal;
import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.DisplayUtils;
import com.evtevan.navigation.util.DistanceConverter;
import com.evtevan.navigation.util.RouteDatabase;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@EActivity(R.layout.activity_tracks_details)
public class TrackDetailActivity extends RouteMapActivity implements OnEngineInitListener {

    /**
     * Track id from the launching intent, copied into currentTrackId by loadTrack.
     */
    @Extra
    int requestedTrackId;

    @Bean
    RouteDatabase repository;
    @Bean
    DisplayUtils displayUtils;

    @Bean
    UserPreferences userPreferences;
    TrackLocal track;

    @Bean
    DistanceConverter geoUtils;


    /**
     * Running totals built by loadTrack: lastTrackpoint carries the previous point through the
     * loop, totalDistance is in kilometres from haversineKm, and totalSeconds sums differences of
     * getDateCreated values, which setupViews formats as seconds.
     */
    List<Trackpoint> trackpoints = new ArrayList<Trackpoint>();
    Trackpoint lastTrackpoint = null;
    long totalSeconds = 0;
    double totalDistance = 0;

    /**
     * The id that reloadTrack compares broadcasts against and openStatistics passes on.
     */
    public int currentTrackId;

    @ViewById
    ViewGroup topBar;
    @ViewById
    FrameLayout mapView, bottomSheet;
    @ViewById
    View bottomSheetGradient, footerLayout, contentLayout;
    @ViewById
    LinearLayout distanceTab, durationTab, statisticsRow, comingSoonButton, actionsLayout, detailsLayout;
    @ViewById
    TextView statisticsLabel;
    @ViewById
    ImageView statisticsIcon;
    @ViewById
    ImageButton shareButton;


    /**
     * Expects string extras "type" and "data", with "data" holding the track id as text; only
     * "track" events are acted on.
     */
    BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getExtras().getString("type").equals("track")) {

                reloadTrack(Integer.parseInt(intent.getExtras().getString("data")));
            }
        }
    };

    /**
     * Events for any other track are ignored, and the track is replaced only when privacy or
     * server id changed, the two track fields updateShareVisibility reads; the name and other
     * fields are not refreshed here.
     */
    private void reloadTrack(int trackId) {
        if(trackId != currentTrackId) {
            return;
        }

        TrackLocal reloadedTrack = repository.getTrackById(trackId);

        // If the track is not loaded yet or no longer found, nothing changes.
        if(track != null && reloadedTrack != null) {
            if(reloadedTrack.getPrivacy() != track.getPrivacy() || reloadedTrack.getServerID() != track.getServerID()) {
                track = reloadedTrack;
                updateShareVisibility();
            }
        }
    }

    /**
     * The link is built from the app_language string and the server id; while the share button is
     * shown, updateShareVisibility has required that id to be nonzero.
     */
    private String buildShareUrl() {
        String url = "https://www.routeplanner.example/" + getResources().getString(R.string.app_language);
        url += "/social/track/";
        url += track.getServerID();
        url += "?mode=share";

        return url;
    }
    private void onShareClicked(View v) {
        shareTrack();
    }

    private void onStatisticsClicked(View v) {
        openStatistics();
    }

    private void onComingSoonClicked(View v) {
        Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setupToolbar() {
       super.setupToolbar();
       // Before the track is loaded the title set by the superclass stays.
       if(track != null) {
           getSupportActionBar().setTitle(track.getName());
       }
    }
    /**
     * Hides the footer and zeroes the content margins; contentLayout must sit in a RelativeLayout
     * or the cast throws.
     */
    void resetLayout() {
        footerLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params  = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        contentLayout.setLayoutParams(params);
    }

    @AfterViews
    public void loadTrack() {
        currentTrackId = requestedTrackId;
        // A missing track closes the activity below, so the other methods can mostly expect track
        // to be set.
        this.track = this.repository.getTrackById(requestedTrackId);

        if(this.track != null) {
            trackpoints = this.repository.getTrackpointsForTrack(this.track);
            // At least two points are needed to form a segment; a single point leaves both totals
            // at 0.
            if(trackpoints.size() > 1) {
                for(Trackpoint aPoint: trackpoints) {
                    // A point flagged as start opens a new segment, so the gap before it is not
                    // counted. Example: points at 0 and 10 s, then a start point at 100 s and a
                    // point at 110 s give totalSeconds 10 + 10 = 20.
                    if(lastTrackpoint != null && ! aPoint.isStart()) {
                        totalDistance += DistanceConverter.haversineKm(lastTrackpoint.getLatitude(), lastTrackpoint.getLongitude(), aPoint.getLatitude(), aPoint.getLongitude());
                        totalSeconds += aPoint.getDateCreated() - lastTrackpoint.getDateCreated();
                    }
                    lastTrackpoint = aPoint;
                }
            }
        } else {
            finish();
        }
    }

    @AfterViews
    void setupViews() {
        updateShareVisibility();
        shareButton.setOnClickListener(v -> onShareClicked(v));
        // Kilometres are multiplied by 1000 so toLongDistance receives metres; "%.0f" rounds to
        // whole units.
        distanceText.setText(String.format(Locale.getDefault(), "%.0f %s", geoUtils.toLongDistance(totalDistance * 1000), getString(geoUtils.getDistanceUnit().getLabelRes())));
        // Example: 3725 s gives hours 1, minutes 2, seconds 5, shown as "1:02:05". setupViews
        // reads totals that loadTrack computes, so it depends on loadTrack having run first.
        int seconds = (int) totalSeconds % 60;
        int minutes = (int) totalSeconds / 60 % 60;
        int hours = (int) totalSeconds / 3600;

        durationText.setText(hours+":"+String.format(Locale.getDefault(), "%02d", minutes) + ":" + String.format (Locale.getDefault(), "%02d", seconds));
        View.OnClickListener statsClick = v -> onStatisticsClicked(v);

        statisticsRow.setOnClickListener(statsClick);
        statisticsLabel.setOnClickListener(statsClick);
        statisticsIcon.setOnClickListener(statsClick);

        comingSoonButton.setOnClickListener(v -> onComingSoonClicked(v));
    }

    /**
     * The action and detail panels appear only when there is a track line to describe; the layout
     * reset happens either way.
     */
    void showDetails() {
        if(trackpoints.size() > 1) {
            actionsLayout.setVisibility(View.VISIBLE);
            detailsLayout.setVisibility(View.VISIBLE);
        }
        resetLayout();
    }

    public void shareTrack() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, track.getName() + " | Route Planner");
        sendIntent.putExtra(Intent.EXTRA_TEXT, buildShareUrl());
        sendIntent.setType("text/plain");

        // The chooser title is the share_title string formatted with the track name.
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_title, track.getName())));
    }

    /**
     * Redraws what depends on the loaded track: the toolbar title and the share button.
     */
    @UiThread
    void refreshUi() {
        setupToolbar();
        updateShareVisibility();
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_tracks_details;
    }

    public void openStatistics() {
       StatisticsActivity_.intent(this).trackId(currentTrackId).start();
    }
    public void updateShareVisibility() {
        // Requires a drawable track (more than one point), privacy 0 and an uploaded track with a
        // server id, so buildShareUrl always has an id to use.
        if(trackpoints.size() > 1 && track != null && track.getPrivacy() == 0 && track.getServerID() != 0) {
            this.shareButton.setVisibility(View.VISIBLE);
        } else {
            this.shareButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEngineInitializationCompleted(Error error) {
        super.onEngineInitializationCompleted(error);
        if (error == Error.NONE) {
            // The track is drawn even with fewer than two points; only the markers below need two.
            this.showPositionIndicator(mapFragment);
            drawTrack(this.trackpoints);

            if(this.trackpoints.size() >= 2) {
                Image start = new Image();
                Image stop = new Image();

                int markerWidth = DisplayUtils.dpToPx(this, 31);
                int markerHeight = DisplayUtils.dpToPx(this, 35);
                // The anchor is an offset inside the 31 by 35 dp marker image; that point of the
                // image is placed on the coordinate.
                PointF anchor = new PointF(DisplayUtils.dpToPx(this, 8), DisplayUtils.dpToPx(this, 29));

                try {
                    start.setBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.marker_start), markerWidth, markerHeight, false));
                    stop.setBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.marker_finish), markerWidth, markerHeight, false));
                } catch (Exception e) {
                    finish();
                }
                // The start marker sits on the first stored point and the finish marker on the
                // last, both using the same anchor.
                Trackpoint firstPoint = trackpoints.get(0);
                MapMarker startMarker = new MapMarker(new GeoCoordinate(firstPoint.getLatitude(), firstPoint.getLongitude()), start);
                startMarker.setVisible(true);
                startMarker.setDraggable(false);
                startMarker.setAnchorPoint(anchor);

                Trackpoint lastPoint = trackpoints.get(trackpoints.size()-1);
                MapMarker finishMarker = new MapMarker(new GeoCoordinate(lastPoint.getLatitude(), lastPoint.getLongitude()), stop);
                finishMarker.setVisible(true);
                finishMarker.setDraggable(false);
                finishMarker.setAnchorPoint(anchor);

                map.addMapObject(startMarker);
                map.addMapObject(finishMarker);
            }

            // Zooms to all points, including when fewer than two were stored.
            List<GeoCoordinate> coordinates = new ArrayList<GeoCoordinate>();
            for(Trackpoint point: this.trackpoints) {
                coordinates.add(new GeoCoordinate(point.getLatitude(), point.getLongitude()));
            }
            zoomToCoordinates(coordinates);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is active only while resumed, so no reload runs in the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.uploadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading before registering catches uploads that finished while the activity was paused
        // and no broadcast could be received.
        reloadTrack(this.currentTrackId);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.uploadReceiver, new IntentFilter("uploadQueueFinished"));
    }
}
