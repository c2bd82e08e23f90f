/*
 * Builds tracks directly in the shared database, opens the statistics screen for one track id and
 * reads the formatted text of its rows. The points share one longitude and a fixed speed, so
 * distance comes from latitude alone. A point marked as a start opens a new segment, and the gap
 * before it is not counted. Two tests also send a trackpoint broadcast synchronously to the open
 * screen. One broadcast is for the shown track and extends its values; the other is for a
 * different track and leaves them unchanged.
 */
package com.evtevan.navigation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtevan.navigation.objects.TrackLocal;
import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.util.RouteDatabase;
import com.evtevan.navigation.util.SharedRouteDatabase;
import com.evtevan.navigation.widget.StatisticsRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The statistics screen as the track screens start it: the values of a stored track, and a point
 * the recorder broadcasts while it is open.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackStatisticsTest {

    /**
     * Builds an unsaved point. Altitude may be null for a track without heights, and start marks
     * the first point of a segment.
     */
    private static Trackpoint point(int trackId, double latitude, long seconds, Double altitude, boolean start) {
        Trackpoint point = new Trackpoint();
        point.setTrackID(trackId);
        point.setLatitude(latitude);
        point.setLongitude(4.0);
        point.setDateCreated(seconds);
        point.setAltitude(altitude);
        point.setSpeed(5);
        point.setStart(start);
        return point;
    }

    private static StatisticsActivity_ openStatistics(int trackId) {
        Context context = RuntimeEnvironment.getApplication();
        // The track id goes into the intent through the generated builder.
        Intent intent = StatisticsActivity_.intent(context).trackId(trackId).get();
        return Robolectric.buildActivity(StatisticsActivity_.class, intent).setup().get();
    }

    /**
     * Each value is read as the displayed text of its statistics row, units included.
     */
    private static String row(StatisticsActivity_ activity, int id) {
        return ((StatisticsRow) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each call adds a new track and returns the id that addTrack gave it.
     */
    private static int storeTrack(RouteDatabase database) {
        TrackLocal track = new TrackLocal();
        track.setName("Coast ride");
        track.setCreatedOn(1600000000L);
        track.setLastUpdated(1600000000L);
        track.setMode(0);
        return database.addTrack(track);
    }

    @Test
    public void statisticsShowAStoredTracksValues() {
        RouteDatabase database = SharedRouteDatabase.getInstance(RuntimeEnvironment.getApplication());
        int trackId = storeTrack(database);
        // 0.01 degree of latitude is 1.11 km; 600 s moving; a pause (new segment) is not counted.
        database.addTrackpoint(point(trackId, 52.00, 1600000000L, 10.0, true));
        database.addTrackpoint(point(trackId, 52.01, 1600000600L, 30.0, false));
        // At 52.50 a new segment starts 3000 s later, so neither its 0.49 degree jump nor its time
        // adds to the totals. Its altitude of 20 lies between the other two, so it cannot change
        // the heights either.
        database.addTrackpoint(point(trackId, 52.50, 1600003600L, 20.0, true));

        StatisticsActivity_ activity = openStatistics(trackId);

        assertEquals("1.11 km", row(activity, R.id.distance));
        // 1.112 km over 600 s, which is a sixth of an hour: 1.112 × 6 = 6.672, shown as 6.67 km/h.
        assertEquals("6.67 km/h", row(activity, R.id.avgSpeed));
        assertEquals("10 m", row(activity, R.id.minHeight));
        assertEquals("30 m", row(activity, R.id.maxHeight));
        // 600 s is 0 hours and 10 minutes.
        assertEquals("0h 10m", row(activity, R.id.timeSpent));
    }

    @Test
    public void aBroadcastPointExtendsTheStatisticsAndATrackWithoutAltitudeShowsNone() {
        RouteDatabase database = SharedRouteDatabase.getInstance(RuntimeEnvironment.getApplication());
        int trackId = storeTrack(database);
        database.addTrackpoint(point(trackId, 52.00, 1600000000L, null, true));

        StatisticsActivity_ activity = openStatistics(trackId);
        Intent broadcast = new Intent("addTrackpoint");
        broadcast.putExtra("trackpoint", point(trackId, 52.02, 1600001200L, null, false));
        // sendBroadcastSync runs the receiver before returning, so the looper does not need idling
        // before the checks.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(broadcast);

        // 52.00 to 52.02 is twice the 1.11 km step, shown as 2.22 km. The point comes 1200 s after
        // the first, which gives 20 minutes.
        assertEquals("2.22 km", row(activity, R.id.distance));
        assertEquals("0h 20m", row(activity, R.id.timeSpent));
        // With every altitude null, both height rows are left empty.
        assertEquals("", row(activity, R.id.minHeight));
        assertEquals("", row(activity, R.id.maxHeight));
    }

    @Test
    public void aPointBroadcastForAnotherTrackLeavesTheStatistics() {
        RouteDatabase database = SharedRouteDatabase.getInstance(RuntimeEnvironment.getApplication());
        int trackId = storeTrack(database);
        database.addTrackpoint(point(trackId, 52.00, 1600000000L, null, true));

        StatisticsActivity_ activity = openStatistics(trackId);
        Intent broadcast = new Intent("addTrackpoint");
        // storeTrack is called again here, so the point belongs to a second, new track.
        broadcast.putExtra("trackpoint", point(storeTrack(database), 52.02, 1600001200L, null, false));
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(broadcast);

        // The shown track still has only its single point, so its distance stays zero.
        assertEquals("0.00 km", row(activity, R.id.distance));
    }

    @Test
    public void aSinglePointTrackHasNoAverageSpeed() {
        RouteDatabase database = SharedRouteDatabase.getInstance(RuntimeEnvironment.getApplication());
        int trackId = storeTrack(database);
        database.addTrackpoint(point(trackId, 52.00, 1600000000L, null, true));

        // One point gives no distance and no time, and the average is shown as zero.
        assertEquals("0.00 km/h", row(openStatistics(trackId), R.id.avgSpeed));
    }
}
