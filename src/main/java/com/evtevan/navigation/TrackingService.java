/*
 * Records GPS trackpoints for the track id held in the session preferences, as a foreground
 * service on the IntentService worker thread. onHandleIntent checks fine-location permission,
 * shows the ongoing notification, registers quit and pause receivers, and rebuilds the duration
 * and distance totals from stored points. It then samples the location source once a second while
 * the session is not paused. Every trackingInterval samples, processLocation picks one location,
 * validates it and filters implausible speeds. saveTrackpoint stores the point, broadcasts it as
 * "addTrackpoint" and refreshes the notification with the totals. The shared startNext flag marks
 * the next saved point as the start of a new segment; it is true initially and after a pause
 * broadcast, and false after each accepted location.
 */
package com.evtevan.navigation;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evtevan.navigation.ian.NavigationActivity_;
import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.TrackSessionPreferences;
import com.evtevan.navigation.util.DistanceConverter;
import com.evtevan.navigation.util.LocationFormatter;
import com.evtevan.navigation.util.LocationSource;
import com.evtevan.navigation.util.NotificationIntentService_;
import com.evtevan.navigation.util.RouteDatabase;
import com.evtevan.navigation.util.location.LocationPicker;
import com.evtevan.navigation.util.location.LocationPickerDefault;
import com.evtevan.navigation.util.location.LocationValidator;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.SystemService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.springframework.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TrackingService extends IntentService {

    @Bean
    RouteDatabase database;
    @Bean
    TrackSessionPreferences session;

    @Bean
    SettingsPreferences preferences;
    @Bean
    LocationSource locationTracker;
    @Bean
    DistanceConverter geoUtils;

    @SystemService
    NotificationManager notificationManager;

    /**
     * Samples collected since the last processLocation call.
     */
    int sampleCount = 0;

    /**
     * Candidate fixes for locationPicker; cleared only after a valid location, so rejected rounds
     * keep adding to the buffer.
     */
    List<Location> locations = new ArrayList<>();

    /**
     * Totals in seconds and kilometres, rebuilt at the start of onHandleIntent and extended by
     * saveTrackpoint.
     */
    long totalSeconds = 0;
    double totalDistance = 0;

    LocationPicker locationPicker = new LocationPickerDefault();

    boolean quitRequested = false;
    boolean startNext = true;

    /**
     * Counts speed-rejected points in a row. It is reset whenever a point is saved.
     */
    int gpsFailureCount = 0;
    /**
     * Counts invalid locations; reset only when a point is saved.
     */
    int rejectedCount = 0;

    /**
     * A null or empty text shows the busy string with an indeterminate progress bar. Otherwise the
     * given summary is shown. The notification id 2 is shared with startForeground, so later
     * notify calls replace the ongoing notification.
     */
    private Notification buildNotification(String lastGPSFix) {

        Log.i("TrackingService", "Notification made for trackID = " + String.valueOf(session.getTrackId().get()));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.evtevan.navigation.notification.channel.navigation.tracking")
                .setContentTitle(getString(R.string.mra_tracking_ongoing));

        if(lastGPSFix != null && ! lastGPSFix.equals("")) {
            builder.setContentText(lastGPSFix);
        } else {
            builder.setContentText(getString(R.string.busy_tracking));
            builder.setProgress(0,0,true);
        }
        builder.setShowWhen(false);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorNotification));

        // The activity intents use request codes 0 and 1 because they differ only by an extra,
        // which PendingIntent matching ignores; the same code would make them collide.
        PendingIntent goToTracksPendingIntent = PendingIntent.getActivity(this, 0, NavigationActivity_.createBuilder(this).get(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(goToTracksPendingIntent);

        Intent intent = new Intent(this, NotificationIntentService_.class);
        intent.setAction("pauseTracking");
        PendingIntent pauseTrackingPendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Action pause =
                new NotificationCompat.Action.Builder(R.drawable.ic_notification_pause,
                        StringUtils.capitalize(getString(R.string.ian_quickactions_pause)),
                        pauseTrackingPendingIntent).build();

        builder.addAction(pause);

        PendingIntent doneTrackingIntent = PendingIntent.getActivity(this, 1, NavigationActivity_.createBuilder(this).get().putExtra("doneTracking", true), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Action done =
                new NotificationCompat.Action.Builder(R.drawable.ic_notification_done,
                        StringUtils.capitalize(getString(R.string.done_lc)),
                        doneTrackingIntent).build();

        builder.addAction(done);


        return builder.build();
    }
    public TrackingService() { super("TrackingService"); }

    private void saveTrackpoint(Location location, int trackId) {
        Log.d("TrackingService", "Took the location " + LocationFormatter.describe(location) + " as the location to save");

        Trackpoint newPoint = new Trackpoint();

        // Timestamps are stored in whole seconds since the epoch.
        long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        Trackpoint prevPoint = database.getLatestTrackpoint(trackId);

        // A gap above 60 s forces a new segment. Example: previous point at 1000, now 1075, giving
        // a gap of 75 > 60, so start is true whatever startNext says.
        if(prevPoint != null && (currentTime - prevPoint.getDateCreated().longValue()) > 60) {
            Log.i("TrackingService", "Forced start to true because the last point was " + (currentTime - prevPoint.getDateCreated().longValue()) + " seconds ago");
            newPoint.setStart(true);
        } else {
            newPoint.setStart(startNext);
        }
        newPoint.setLatitude(location.getLatitude());
        newPoint.setLongitude(location.getLongitude());
        newPoint.setSpeed(location.getSpeed());
        // An altitude within 0.05 m of zero is stored as null.
        newPoint.setAltitude(location.getAltitude()< 0.05 && location.getAltitude() > -0.05 ? null : location.getAltitude());
        newPoint.setDateCreated(currentTime);
        newPoint.setTrackID(trackId);

        database.addTrackpoint(newPoint);

        Log.d("TrackingService", newPoint.toString());
        Log.d("TrackingService", "Saved trackpoint to track="+trackId);

        Intent intent = new Intent("addTrackpoint");
        intent.putExtra("trackpoint", newPoint);
        intent.putExtra("location", location);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // The very first point of a track leaves the initial notification unchanged, because there
        // is no previous point yet.
        if(prevPoint != null) {
            long minutes;
            long seconds;
            long hours;

            // A start point adds nothing, matching how the totals are rebuilt from stored points.
            if(! newPoint.isStart()) {
                totalSeconds += newPoint.getDateCreated() - prevPoint.getDateCreated();
                totalDistance += DistanceConverter.haversineKm(prevPoint.getLatitude(), prevPoint.getLongitude(), newPoint.getLatitude(), newPoint.getLongitude());
            }

            // Example: totalSeconds 3725 gives 62 % 60 = 2 minutes and 1 hour, shown as 1 hour and
            // 2 minutes; leftover seconds are not shown.
            seconds = totalSeconds;
            minutes = (int) seconds / 60 % 60;
            hours = (int) seconds / 3600;

            String durationText = hours + getString(R.string.hours_short) + " " + minutes + getString(R.string.minutes_short);

            // Distance is shown with two decimals, with kilometres converted to metres for
            // toLongDistance.
            String distanceText = String.format(Locale.getDefault(), "%.2f %s", geoUtils.toLongDistance(totalDistance * 1000), getString(geoUtils.getDistanceUnit().getLabelRes()));
            String mainText = durationText + " \u2013 " + distanceText;

            notificationManager.notify(2, buildNotification(mainText));
        }

    }

    /**
     * Called every trackingInterval samples with the buffered fixes; the picked location is either
     * saved, skipped as a speed glitch, or rejected as invalid.
     */
    void processLocation(int trackId) {
        if(locations.size() == 0) {
            Log.w("TrackingService", "Tried to pick a track but there were no tracks.");
        }

        Location location = locationPicker.pick(locations);

        // A reported accuracy of exactly 0 is treated like an invalid fix.
        if(LocationValidator.isValid(location) && location.getAccuracy() != 0) {
            long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            Trackpoint prevPoint = database.getLatestTrackpoint(trackId);

            if(prevPoint == null) {
                saveTrackpoint(location, trackId);
            } else {

                // Time is in hours, so speed comes out in km/h. Example: 1 km in 10 s gives 1 /
                // (10 / 3600) = 360 km/h, above the 300 threshold. In the same second timeDiff is
                // 0, so speed is infinite and treated as a glitch, or NaN when distance is also 0,
                // which is saved.
                double timeDiff = (currentTime / 3600.0) - (prevPoint.getDateCreated() / 3600.0);
                double distDiff = DistanceConverter.haversineKm(prevPoint.getLatitude(), prevPoint.getLongitude(), location.getLatitude(), location.getLongitude());

                double calculatedSpeed = distDiff / timeDiff; /* in km/u */

                Log.i("TrackingService", "Distance travelled since last point is " + distDiff + " in " + timeDiff + " hours (" + calculatedSpeed + " km/u)");

                // Implausible speeds are skipped as GPS glitches, at most 5 times in a row
                if(calculatedSpeed > 300 && gpsFailureCount < 5) {
                    gpsFailureCount++;
                    Log.i("TrackingService", "Detected a GPS failure. Ignoring, count=" + gpsFailureCount);
                } else {
                    // When five skips have accumulated, the speed test no longer applies and this
                    // point is saved however fast it seems.
                    if(gpsFailureCount >= 5) {
                        Log.i("TrackingService", "count=5, user is probably in an airplane");
                        gpsFailureCount = 0;
                    }
                    rejectedCount = 0;
                    gpsFailureCount = 0;
                    saveTrackpoint(location, trackId);
                }
            }
            // Reached for saved and skipped points alike, so the buffer restarts and later points
            // continue the current segment.
            locations.clear();
            startNext = false;
        }  else {
            // Invalid fixes keep the buffer, and "badGPS" lets listeners react to poor signal.
            rejectedCount++;
            Log.i("TAG", "Location had an accuracy of " + location.getAccuracy() + " and was ignored");

            Intent intent = new Intent("badGPS");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("TrackingService", "Got trackID = " + String.valueOf(session.getTrackId().get()));
        // The logged id comes from the injected instance; from here on a fresh instance built on
        // this context is used.
        session = new TrackSessionPreferences(this);

        Log.i("TrackingService", "TrackingService starting");

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Started before any work so the service stays in the foreground during the long loop
            // below.
            startForeground(2, buildNotification(null));

            BroadcastReceiver quitReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i("TrackingService", "Recieved quit");
                    // Only sets the flag; the loop condition below checks the session track id.
                    quitRequested = true;
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(quitReceiver, new IntentFilter("quitTracking"));

            BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i("TrackingService", "Recieved pause");
                    // Makes the next saved point begin a new segment, so the pause gap is left out
                    // of the totals.
                    startNext = true;
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(pauseReceiver, new IntentFilter("pauseTracking"));


            locationTracker.startUpdates();

            if(session.getTrackId().exists()) {

                int trackId = session.getTrackId().get().intValue();
                List<Trackpoint> trackpoints = database.getTrackpointsByTrackId(trackId);

                // Rebuilt with the same start-point rule as saveTrackpoint, so a restarted service
                // continues the counts instead of starting from zero.
                totalSeconds = 0;
                totalDistance = 0;
                for(int i = 0; i < trackpoints.size(); i++) {
                    if(i != 0 && ! trackpoints.get(i).isStart()) {
                        totalSeconds += trackpoints.get(i).getDateCreated() - trackpoints.get(i-1).getDateCreated();
                        totalDistance += DistanceConverter.haversineKm(trackpoints.get(i-1).getLatitude(), trackpoints.get(i-1).getLongitude(), trackpoints.get(i).getLatitude(), trackpoints.get(i).getLongitude());
                    }
                }

                do {
                    // Once the session is paused, the loop ends and the service shuts down, rather
                    // than waiting for the pause to end.
                    if(! session.getPaused().get().booleanValue()) {
                        Location location = locationTracker.getLocation();

                        if(location == null) {
                            Log.w("TrackingService", "Got null location from tracker");
                        } else {
                            locations.add(location);
                            sampleCount++;
                        }
                    } else {
                        break;
                    }

                    // Processing happens every N collected samples, roughly N seconds. An interval
                    // below 1 matches on every pass, because the count is at least 1 here.
                    if(sampleCount >= preferences.getTrackingInterval().get()) {
                        processLocation(trackId);
                        sampleCount = 0;
                    }

                    try {
                        // One pass per second sets the sampling rate.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                while(session.getTrackId().exists());
            } else {
                Log.i("TrackingService", "No session, dying");
            }

            // Updates, receivers and the foreground state are released in every exit path after
            // permission was granted, including a missing session.
            locationTracker.stopUpdates();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(quitReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pauseReceiver);
            stopForeground(true);
        } else {
            // Without permission, the service broadcasts "pauseTrack" and returns without ever
            // entering the foreground.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("pauseTrack"));
            Log.i("TrackingService", "Location access not allowed, dying");
        }

        Log.i("TrackingService", "TrackingService quitting");
    }
}
