/*
 * Base map screen built on the HERE map fragment. onCreate sets the layout and checks location and
 * storage permissions. Both the prompt result and the already-granted case pass through
 * onRequestPermissionsResult, which either shows a blocking dialog or creates the map fragment and
 * starts engine init. When the engine reports back, the map is centred and styled and positioning
 * starts; onResume and onPause then restart and stop it. The drawing and zoom helpers use the map
 * field, which stays null until engine init succeeds, so callers must wait for that point.
 */
package com.evtevan.navigation;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.mapping.AndroidXMapFragment;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapPolyline;
import com.evtevan.navigation.application.EvteVanApplication;
import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.util.PermissionChecker;
import com.evtevan.navigation.widget.StatusWidget;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@EActivity
public class RouteMapActivity extends AppCompatActivity implements OnEngineInitListener {

    /**
     * Both must be granted. A denial of either one ends in the location-required dialog.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @ViewById
    public Toolbar toolbar;
    @ViewById
    public LinearLayout loadingView;
    @ViewById
    public View rootView;
    @ViewById
    public LinearLayout bottomPanel, trackPanel, controlPanel, statusPanel;
    @ViewById
    public TextView durationText, distanceText;
    @ViewById
    public StatusWidget statusWidget;
    @ViewById
    public ProgressBar progressBar;
    @ViewById
    public FrameLayout overlayContainer, overlayFrame;
    @ViewById
    public ViewGroup mapParent;
    @ViewById
    public ImageButton locateButton;

    /**
     * Set in initMap, either to the fragment restored under R.id.map or to a new one added there.
     */
    AndroidXMapFragment mapFragment;
    /**
     * Null until onEngineInitializationCompleted reports success.
     */
    Map map;
    @Bean
    PermissionChecker permissionChecker;

    /**
     * Created only on successful engine init. The null checks in onResume and onPause skip
     * positioning before that.
     */
    private PositioningManager positioningManager;

    /**
     * Splits the track into segments, starting a new one at every point flagged as start, and
     * draws each segment. Example: points S1, P2, S3, P4 (S = start) draw S1–P2 when S3 is reached
     * and S3–P4 at the last index. With S1, P2, S3, the trailing one-point segment is dropped by
     * drawPolyline. An empty list draws nothing.
     */
    public void drawTrack(List<Trackpoint> track) {
        List<GeoCoordinate> segmentGeo = new ArrayList<GeoCoordinate>();
        for (int i = 0; i < track.size(); i++) {
            Trackpoint point = track.get(i);
            if (point.isStart() && segmentGeo.size() > 0) {
                drawPolyline(segmentGeo);
                segmentGeo.clear();
            }
            segmentGeo.add(new GeoCoordinate(point.getLatitude(), point.getLongitude()));
            // The last point has to close the open segment, because no later start point will
            // flush it.
            if (i == track.size() - 1 && segmentGeo.size() > 0) {
                drawPolyline(segmentGeo);
            }
        }
    }

    private void drawPolyline(List<GeoCoordinate> coords) {
        // A single coordinate cannot form a line, so it is skipped without drawing.
        if (coords.size() > 1) {
            GeoPolyline gPolyline = new GeoPolyline(coords);
            // Fully opaque ARGB colour with width 10. Each call adds a new map object, so drawing
            // the same track twice stacks the lines.
            MapPolyline mapPolyline = new MapPolyline(gPolyline).setLineColor(0xFF0204F5).setLineWidth(10);
            map.addMapObject(mapPolyline);
        }
    }

    /**
     * Two or more coordinates zoom to their bounding box. One coordinate centres the map on it at
     * zoom level 14. An empty list leaves the view as it is.
     */
    public void zoomToCoordinates(List<GeoCoordinate> coords) {
        if (coords.size() > 1) {
            GeoPolyline gPolyline = new GeoPolyline(coords);
            map.zoomTo(gPolyline.getBoundingBox(), Map.Animation.LINEAR, -1.0f);
        } else if (coords.size() == 1) {
            map.setCenter(new GeoCoordinate(coords.get(0).getLatitude(), coords.get(0).getLongitude()), Map.Animation.LINEAR);
            map.setZoomLevel(14.0, Map.Animation.LINEAR);
        }
    }

    /**
     * The layout set in onCreate; a subclass with its own screen returns its layout.
     */
    int getLayoutId() {
        return R.layout.route_screen;
    }

    public void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initMap() {
        // Without permission nothing is created, and the loading view stays visible because only
        // the engine callback hides it.
        if (permissionChecker.hasPermissions()) {

            // Set up the map fragment.
            mapFragment = (AndroidXMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // After recreation the fragment manager restores the fragment, so reusing it avoids
            // two maps in the same container.
            if (mapFragment == null) {
                mapFragment = new AndroidXMapFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
            }
            // Engine initialisation is asynchronous and reports to
            // onEngineInitializationCompleted.
            // Trigger the map engine initialization.
            mapFragment.init(((EvteVanApplication) getApplicationContext()).getHereContext(), this);

        }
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // Only permissions not yet granted are requested. For example, with location granted and
        // storage not, the prompt lists storage alone.
        List<String> permissionsToPrompt = new ArrayList<String>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToPrompt.add(permission);
            }
        }

        if (!permissionsToPrompt.isEmpty()) {
            // The correctly sized array lets toArray fill it in place.
            String[] permissionArray = new String[permissionsToPrompt.size()];
            ActivityCompat.requestPermissions(this, permissionsToPrompt.toArray(permissionArray), 1);
        } else {
            // With nothing to ask, a synthetic all-granted result is fed to
            // onRequestPermissionsResult, so both cases share one path into initMap.
            int[] grantResults = new int[REQUIRED_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(
                    1, REQUIRED_PERMISSIONS, grantResults);
        }

    }

    /**
     * The dialog cannot be cancelled and its only button finishes the activity, so the screen
     * cannot be used without the permission.
     */
    void showLocationRequiredDialog() {
        new AlertDialog.Builder(RouteMapActivity.this)
                .setMessage(R.string.permission_location_navigating_required)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onEngineInitializationCompleted(Error error) {

        // Hidden on both success and failure. On failure the map field stays unset.
        loadingView.setVisibility(View.GONE);
        if (error == Error.NONE) {

            map = mapFragment.getMap();
            // The starting view is coordinate (0,0) at zoom level 3, with no animation, until a
            // caller zooms to data.
            map.setCenter(new GeoCoordinate(0.0, 0.0), Map.Animation.NONE);
            map.setZoomLevel(3.0, Map.Animation.NONE);

            map.setMapDisplayLanguage(Locale.getDefault());
            map.setCartoMarkersVisible(true);
            map.setTrafficInfoVisible(false);

            // Get the PositioningManager instance
            positioningManager = PositioningManager.getInstance();
            // Uses GPS and network together. onPause stops it and onResume starts it again.
            positioningManager.start(PositioningManager.LocationMethod.GPS_NETWORK);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request issued in onCreate and the synthetic call there.
        if (requestCode == 1) { // permission request result
            // grantResults[] - either PERMISSION_GRANTED or PERMISSION_DENIED
            if (permissions.length > 0 && grantResults.length > 0) {
                // Any entry that is not granted, checked from the last one backwards, shows the
                // dialog and returns before initMap.
                for (int i = permissions.length - 1; i >= 0; i--) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        showLocationRequiredDialog();
                        return;
                    }
                }
            } else {
                // Empty arrays come back when the permission request is interrupted. The dialog is
                // shown, and initMap then leaves the decision to permissionChecker.
                showLocationRequiredDialog();
            }
            initMap();

        }
    }

    void showPositionIndicator(AndroidXMapFragment fragment) {
        // The indicator is shown only when fine location is granted; otherwise the fragment is
        // left as it is.
        boolean accessLocationEnabled = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (accessLocationEnabled) {
            fragment.getPositionIndicator().setVisible(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (positioningManager != null)
            positioningManager.start(PositioningManager.LocationMethod.GPS_NETWORK);
    }

    @Override
    protected void onPause() {
        // Stopped before the superclass call, so positioning does not keep running while the
        // screen is in the background.
        if (positioningManager != null)
            positioningManager.stop();
        super.onPause();
    }
}
