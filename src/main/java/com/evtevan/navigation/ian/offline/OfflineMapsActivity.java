/*
 * Shows the offline map packages that are installed, downloading or recommended for the current
 * location, and lets the user download, update, delete or cancel them through a background
 * service. Once permissions are granted, the HERE map engine is initialised and asks MapLoader for
 * the package tree; the tree is flattened in collectPackages and passed to setPackages.
 * setPackages sorts the rows, pushes them to the RecyclerView adapter, caches them as JSON and
 * restarts OfflineMapService_. Download state (package id, action type, size, progress) lives in
 * the OfflinePreferences appState, which this screen and the service share. Local broadcasts carry
 * live progress while the activity is resumed.
 */
package com.evtevan.navigation.ian.offline;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.odml.MapLoader;
import com.here.android.mpa.odml.MapPackage;
import com.evtevan.navigation.R;
import com.evtevan.navigation.SettingsActivity_;
import com.evtevan.navigation.application.EvteVanApplication;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.util.FileSizeFormatter;
import com.evtevan.navigation.util.NetworkUtils;
import com.evtevan.navigation.util.PermissionChecker;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@EActivity
public class OfflineMapsActivity extends AppCompatActivity {
    /**
     * Checked together in requestPermissions; if any one is missing, both the engine start and the
     * package list wait for the permission result.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * This list object is also the adapter's backing list: PackageAdapter.updateList clears and
     * refills it in place, so it always holds what is on screen and is what gets cached as JSON.
     */
    private List<SimpleMapPackage> installedPackages = new ArrayList<SimpleMapPackage>();
    @ViewById
    Toolbar toolbar;
    @ViewById
    TextView storageTypeText;
    @ViewById
    ImageView storageIcon;
    @ViewById
    TextView storageRemainingText;
    @ViewById
    ProgressBar storageProgress;
    @ViewById
    LinearLayout listContainer;
    @ViewById
    LinearLayout loadingLayout;
    @ViewById
    RelativeLayout noPackagesLayout;
    @ViewById
    LinearLayout emptyView;
    @ViewById
    RecyclerView packageList;
    @ViewById
    TextView downloadLabel;
    @ViewById
    ImageView downloadIcon;
    @ViewById
    CoordinatorLayout coordinatorLayout;
    /**
     * searchForUpdates and cancelDownloads come from the launch intent's extras and are one-shot:
     * each is cleared once it has been acted on.
     */
    private boolean updateAvailable = false, searchForUpdates, cancelDownloads;
    @Pref
    OfflinePreferences appState;
    @Pref
    SettingsPreferences settings;
    /**
     * Set once the location lookup has run, so that later setPackages calls only reveal the list
     * instead of asking for the location again.
     */
    private boolean lookupStarted = false;
    private Menu optionsMenu;
    /**
     * Row for the package covering the last known location when it is not installed; it is
     * re-added by setPackages until it shows up in a full package list.
     */
    private SimpleMapPackage recommendedPackage = null;
    /**
     * pendingCount and processedCount track the recursive walk in collectPackages. downloadState
     * mirrors appState's action type, with -1 meaning idle.
     */
    private int pendingCount = 0, processedCount = 0, downloadState;
    private List<SimpleMapPackage> collectedPackages = new ArrayList<SimpleMapPackage>();
    /**
     * downloadProgress is a percentage from 0 to 100. downloadSize is in kilobytes, since the
     * adapter multiplies it by 1024 before formatting it as bytes.
     */
    int downloadProgress = 0;
    long downloadSize = 0L;
    private Snackbar snackbar;
    /**
     * Obtained lazily in startMapLoading, after the map engine is ready; stays null until then.
     */
    private MapLoader mapLoader;
    /**
     * More than one entry means there is a second (external) storage volume, which enables the
     * storage icon and checkStorageSettings.
     */
    private File[] storageDirs;
    /**
     * Turns SimpleMapPackage lists to and from the JSON string kept in appState's list cache.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    @Bean
    PermissionChecker permissionHelper;
    private PackageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags are read here only for the first launch; onNewIntent repeats this for intents
        // delivered to a running instance.
        if (getIntent() != null && getIntent().getExtras() != null) {
            cancelDownloads = getIntent().getExtras().getBoolean("cancelDownloads", false);
            searchForUpdates = getIntent().getExtras().getBoolean("searchForUpdates", false);
        }
        // May contain more than one directory when removable storage exists.
        storageDirs = ContextCompat.getExternalFilesDirs(this, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that updateMenuState can toggle the update item later; until the menu is
        // created, updateMenuState skips the menu part.
        optionsMenu = menu;

        getMenuInflater().inflate(R.menu.offlinemaps, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // mapLoader is only set after engine init, so there is nothing to detach if the activity
        // closes before that.
        if (mapLoader != null) {
            mapLoader.removeListener(mapLoaderListener);
            try {
                // Any exception from removing the coordinate listener is swallowed, so teardown
                // still reaches super.onDestroy.
                mapLoader.removeMapPackageAtCoordinateListener(coordinateListener);
            } catch (Exception ex) {
                // Do nothing
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that getIntent returns this one. Android calls onResume
        // after onNewIntent, and startMapLoading then acts on the new flags.
        setIntent(intent);

        if (getIntent().getExtras() != null) {
            cancelDownloads = getIntent().getExtras().getBoolean("cancelDownloads", false);
            searchForUpdates = getIntent().getExtras().getBoolean("searchForUpdates", false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.offlineMenuUpdate:
                checkForUpdates();
                return true;
            // All three home ids behave like the back button.
            case android.R.id.home:
            case R.id.home:
            case R.id.homeAsUp:
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Receivers are only active between onResume and onPause. Updates sent while paused are
        // not seen here; onResume reloads the latest size and progress from appState instead.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(downloadProgressReceiver);
        lbm.unregisterReceiver(downloadSizeReceiver);
        lbm.unregisterReceiver(quitDownloadReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Location based
            case 1:
                // An empty result (for example when the request was interrupted) is treated like a
                // denial.
                if (permissions.length > 0 && grantResults.length > 0) {
                    // Any single denied permission shows the blocking dialog, whose OK button
                    // finishes the activity.
                    for (int i = permissions.length - 1; i >= 0; --i) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            showLocationRequiredDialog();
                            return;
                        }
                    }

                    // All permissions are granted
                    initMapEngine();
                } else {
                    // Not all permissions are granted
                    showLocationRequiredDialog();
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

        IntentFilter filterProgress = new IntentFilter("downloadProgress");
        lbm.registerReceiver(downloadProgressReceiver, filterProgress);

        IntentFilter filterSize = new IntentFilter("downloadSize");
        lbm.registerReceiver(downloadSizeReceiver, filterSize);

        IntentFilter filterQuitDownload = new IntentFilter("quitDownload");
        lbm.registerReceiver(quitDownloadReceiver, filterQuitDownload);

        // Restores download figures that the service stored in appState while no receiver was
        // registered.
        downloadSize = appState.getActiveDownloadSize().get();
        downloadProgress = appState.getActiveDownloadProgress().get();
        // startMapLoading runs before downloadState is refreshed, so the branch it takes depends
        // on the value set earlier, first in requestPermissions.
        startMapLoading();
        downloadState = appState.getDownloadActionType().get();
    }

    private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Row 0 is redrawn because the comparator in setPackages sorts the active download to
            // the top.
            downloadProgress = intent.getExtras().getInt("progress");
            updateStorageInfo();
            adapter.notifyItemChanged(0);
        }
    };

    private BroadcastReceiver downloadSizeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            downloadSize = intent.getExtras().getLong("size");
            adapter.notifyItemChanged(0);
        }
    };

    private BroadcastReceiver quitDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the progress row state, then sets downloadState to -1 before startMapLoading
            // so that a fresh package list is requested from MapLoader instead of reading the
            // cache.
            downloadProgress = 0;
            downloadSize = 0;
            updateStorageInfo();
            updateMenuState();
            downloadState = -1;
            startMapLoading();
        }
    };

    void updateMenuState() {
        // An appState download package id of -1 means no operation is running. The update item is
        // visible only when idle and updateAvailable is set.
        if (optionsMenu != null)
            optionsMenu.findItem(R.id.offlineMenuUpdate).setVisible(appState.getDownloadPackageId().get() == -1 && updateAvailable);

        // INVISIBLE rather than GONE keeps the icon's space in the layout. The icon shows only
        // with several storage directories and no running operation.
        storageIcon.setVisibility(storageDirs != null && storageDirs.length > 1 && appState.getDownloadPackageId().get() == -1 ? View.VISIBLE : View.INVISIBLE);
    }

    void showLocationRequiredDialog() {
        // Not cancelable, so the only way out is OK, which closes the screen.
        new AlertDialog.Builder(this)
                .setMessage(com.evtevan.navigation.R.string.permission_location_navigating_required)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    void cancelDownload() {
        // The user-cancelled flag is written before the loader is asked to cancel.
        appState.getUserCancelledDownload().put(true);
        // The snackbar is kept in the field so that later messages can dismiss or replace it.
        snackbar = Snackbar.make(coordinatorLayout, R.string.cancelling, Snackbar.LENGTH_LONG);
        snackbar.show();

        // Needs mapLoader to be set. Both callers, startMapLoading and the delete button of the
        // downloading row, run only after the loader exists.
        mapLoader.cancelCurrentOperation();
    }

    /**
     * Depth-first walk that flattens the package tree. A node becomes a row if it is installed, is
     * the package being downloaded (action type 0), or is a partially installed leaf. Only nodes
     * that are not rows are walked into, so an installed parent hides its children.
     */
    void collectPackages(MapPackage pkg) {
        // Check if package is installed
        if (pkg.getInstallationState() == MapPackage.InstallationState.INSTALLED || (pkg.getId() == appState.getDownloadPackageId().get() && appState.getDownloadActionType().get() == 0) || (pkg.getInstallationState() == MapPackage.InstallationState.PARTIALLY_INSTALLED && pkg.getChildren().size() == 0)) {
            collectedPackages.add(new SimpleMapPackage(pkg));
        }

        // Check for children
        else {
            if (pkg.getChildren().size() > 0) {
                for (MapPackage child : pkg.getChildren()) {
                    // Each child is counted as pending before it is visited, so pendingCount
                    // always runs ahead of processedCount until the walk ends.
                    pendingCount++;
                    collectPackages(child);
                }
            }
        }

        // The root's own increment comes after all of its descendants. For a root with two
        // installed leaf children: pending goes 1→2→3, processed goes 1 (child), 2 (child), 3
        // (root), and only then do the counts match.
        processedCount++;

        // Done?
        if (processedCount == pendingCount) {
            // Equality means the whole tree has been walked. The collected list replaces the
            // current rows, since requestLookup is true.
            setPackages(collectedPackages, true);
        }
    }

    @AfterViews
    void requestPermissions() {
        // Sets downloadState before the first startMapLoading call can read it.
        downloadState = appState.getDownloadActionType().get();

        List<String> missingPermissions = new ArrayList<String>();
        for (String perm : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(perm);
            }
        }

        // Request permissions
        if (!missingPermissions.isEmpty()) {
            // The result arrives asynchronously in onRequestPermissionsResult with request code 1.
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 1);
        }

        // All are granted
        else {
            // When nothing is missing, an all-granted result is built by hand so that both cases
            // continue down the same path into initMapEngine.
            int[] grantResults = new int[PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(1, PERMISSIONS, grantResults);
        }
    }

    /**
     * With requestLookup true, packages is a complete new list that replaces the current rows,
     * plus the recommended row if it is not in that list. With false, packages is added to the
     * current rows, which is how the single recommended row gets inserted.
     */
    public void setPackages(List<SimpleMapPackage> packages, boolean requestLookup) {
        updateAvailable = true;

        // The adapter's list is installedPackages itself, and updateList clears it. Passing that
        // same object as newList would wipe it before it is copied back and leave nothing to diff.
        List newList = new ArrayList(installedPackages); // Create new list reference, otherwise updateList/diff won't work!
        // Sort
        try {
            if (requestLookup) {
                newList.clear();

                if (recommendedPackage != null) {
                    boolean recommendedFound = false;
                    for (SimpleMapPackage pkg : packages) {
                        if (pkg.getId() == recommendedPackage.getId()) {
                            recommendedFound = true;
                            break;
                        }
                    }

                    // Once the recommended package appears in a full list, it is shown as an
                    // ordinary row and the separate recommended entry is dropped.
                    if (recommendedFound) // It's in the list already
                        recommendedPackage = null;
                    else // Not in the list, add it manually
                        newList.add(recommendedPackage);
                }
            }
            newList.addAll(packages);
            // Order: the package being downloaded comes first, then a recommended row, then the
            // rest by title, ignoring case. appState's download id is read on each comparison.
            Collections.sort(newList, new Comparator<SimpleMapPackage>() {
                @Override
                public int compare(SimpleMapPackage lhs, SimpleMapPackage rhs) {
                    if ((lhs != null && lhs.getType() == SimpleMapPackage.PackageType.RECOMMENDED && (rhs == null || rhs.getId() != appState.getDownloadPackageId().get())) || (lhs != null && lhs.getId() == appState.getDownloadPackageId().get()))
                        return -1;
                    else if ((rhs != null && rhs.getType() == SimpleMapPackage.PackageType.RECOMMENDED && (lhs == null || lhs.getId() != appState.getDownloadPackageId().get())) || (rhs != null && rhs.getId() == appState.getDownloadPackageId().get()))
                        return 1;
                    else if (lhs != null && rhs != null)
                        return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                    else
                        return 0;
                }
            });
        } catch (ArrayIndexOutOfBoundsException e) {
            // If sorting throws this exception, it is recorded and the list continues as built so
            // far.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The first time through, this starts the location lookup, which reveals the list itself
        // when it finishes or fails.
        if (lookupStarted) showPackageList();
        else lookupPackageAtLocation();

        // Refills installedPackages with newList, so the cache written next holds the new rows.
        adapter.updateList(newList);

        try {
            appState.getListCache().put(objectMapper.writeValueAsString(installedPackages));
        } catch (JsonProcessingException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        updateStorageInfo();
        updateMenuState();

        // Always attempt to resume the service
        OfflineMapService_.builder(this).start();

        // Consumes the searchForUpdates extra once. This needs mapLoader, which is set by the time
        // package results arrive.
        if (searchForUpdates) {
            checkForUpdates();
            searchForUpdates = false;
        }
    }

    public void loadCachedPackages() {
        try {
            // Reads the JSON array written by setPackages. Arrays.asList gives a fixed-size list,
            // but setPackages only reads it through addAll.
            List<SimpleMapPackage> cachedPackages = Arrays.asList(objectMapper.readValue(appState.getListCache().get(), SimpleMapPackage[].class));
            setPackages(cachedPackages, true);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            // A missing or unreadable cache still goes through setPackages, so the loading view is
            // replaced and the service is still resumed.
            setPackages(Collections.<SimpleMapPackage>emptyList(), true);
        }
    }

    @AfterViews
    void startMapLoading() {
        // Called both from @AfterViews and onResume before the engine exists. Those calls return
        // here, and the engine-init callback calls this again once it is ready.
        if (!MapEngine.isInitialized())
            return;

        packageList.setVisibility(View.GONE);
        noPackagesLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        if (mapLoader == null) {
            // Set up once per activity. The listener is detached again in onDestroy.
            mapLoader = MapLoader.getInstance();
            mapLoader.addListener(mapLoaderListener);
            mapLoader.deselectDataGroup(MapPackage.SelectableDataGroup.RealisticViews4x3);
            mapLoader.deselectDataGroup(MapPackage.SelectableDataGroup.RealisticViews5x3);
        }

        // Action types 0 and 2 are a download and a map-data update; 1 is a delete and -1 is idle.
        // Only the first two are cancelled by the cancelDownloads extra.
        if (cancelDownloads && appState.getDownloadActionType().get() != 1 && appState.getDownloadActionType().get() != -1)
            cancelDownload();
        else {
            // When idle, a live package tree is requested. While an operation runs, the JSON cache
            // is shown instead.
            if (downloadState == -1) mapLoader.getMapPackages();
            else loadCachedPackages();
        }

        // Cleared so that later calls from onResume or receivers do not cancel again.
        cancelDownloads = false;
        updateMenuState();
    }

    void initMapEngine() {
        EvteVanApplication myApp = (EvteVanApplication) getApplicationContext();

        // Show updated storage-stats
        updateStorageInfo();
        listContainer.setVisibility(View.VISIBLE);

        // Setup UI
        adapter = new PackageAdapter(OfflineMapsActivity.this, installedPackages, appState);
        packageList.setAdapter(adapter);
        packageList.setLayoutManager(new LinearLayoutManager(this));
        packageList.setItemAnimator(new DefaultItemAnimator());
        ((DefaultItemAnimator) packageList.getItemAnimator()).setSupportsChangeAnimations(false);

        // Init map engine
        if (permissionHelper.hasPermissions()) {
            MapEngine.getInstance().init(myApp.getHereContext(), new OnEngineInitListener() {
                @Override
                public void onEngineInitializationCompleted(Error error) {
                    // Online mode follows the settings whatever the init result. Package loading
                    // continues only when there is no error.
                    MapEngine.setOnline(!settings.getOfflineMode().get());

                    if (error == Error.NONE) {
                        startMapLoading();
                    }
                }
            });
        }
    }

    void checkStorageSettings() {
        // Multiple storage available and nothing is downloading, let user change storage location in settings
        if (storageDirs != null && storageDirs.length > 1 && appState.getDownloadPackageId().get() == -1) {
            SettingsActivity_.intent(this).changeMapStorage(true).start();
            finish();
        }
    }

    public void deletePackage(SimpleMapPackage smp) {
        // Start delete intent
        appState.getDownloadPackageId().put(smp.getId());
        appState.getDownloadName().put(smp.getTitle());
        appState.getDownloadActionType().put(1);
        OfflineMapService_.builder(this).start();

        // Update list
        List activeList = new ArrayList(installedPackages); // Create new list reference, otherwise updateList/diff won't work!
        // The row is removed right away instead of waiting for the service to finish.
        activeList.remove(smp);
        adapter.updateList(activeList);
        updateMenuState();

        Snackbar.make(coordinatorLayout, getString(R.string.ian_download_notification_delete_progress, smp.getTitle()), Snackbar.LENGTH_SHORT).show();
    }

    void lookupPackageAtLocation() {
        // Launches that came to update or cancel, and any call after the first lookup, skip the
        // location step.
        if (lookupStarted || searchForUpdates || cancelDownloads) {
            showPackageList();
            return;
        }

        lookupStarted = true;

        // Look for locaton
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Uses only the last known fix, not a new one. Success, cancellation and failure each
            // reveal the list unless a package lookup is started.
            LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A finishing activity or a loader that is not yet set ends the lookup and
                    // shows the list.
                    if (location != null && mapLoader != null && !isFinishing()) {
                        GeoCoordinate geo = new GeoCoordinate(location.getLatitude(), location.getLongitude());
                        try {
                            // Removed first so that the single listener is never registered twice
                            // across lookups. A failure to remove is ignored.
                            mapLoader.removeMapPackageAtCoordinateListener(coordinateListener);
                        } catch (Exception ex) {
                            // Do nothing
                        }
                        mapLoader.addMapPackageAtCoordinateListener(coordinateListener);
                        mapLoader.getMapPackageAtCoordinate(geo);
                    } else {
                        showPackageList();
                    }
                }
            }).addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    showPackageList();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    showPackageList();
                }
            });
        } else {
            showPackageList();
        }
    }

    @AfterViews
    void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.offline_maps);

        // Shared by the label and the icon. Nothing can be changed while an operation runs,
        // offline mode only shows a note, and otherwise the download screen opens.
        View.OnClickListener goDownloadMaps = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appState.getDownloadPackageId().get() != -1) {
                    // Currently downloading, don't let user change anything
                    new AlertDialog.Builder(OfflineMapsActivity.this)
                            .setMessage(com.evtevan.navigation.R.string.ian_download_download_wait)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } else if (settings.getOfflineMode().get()) {
                    // Dismissed first so that a repeat tap replaces the message instead of
                    // stacking it.
                    if (snackbar != null && snackbar.isShown())
                        snackbar.dismiss();

                    snackbar = Snackbar.make(coordinatorLayout, R.string.ian_download_download_offlinemode, Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } else {
                    DownloadMapsActivity_.builder(OfflineMapsActivity.this).start();
                }
            }
        };

        downloadLabel.setOnClickListener(goDownloadMaps);
        downloadIcon.setOnClickListener(goDownloadMaps);
    }

    void showPackageList() {
        // Replaces the loading view with the list and its empty-state layout.
        noPackagesLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);

        packageList.setVisibility(View.VISIBLE);
    }

    void checkForUpdates() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            // The result comes back in onCheckForUpdateComplete, which dismisses the indefinite
            // snackbar shown next.
            mapLoader.checkForMapDataUpdate();
            snackbar = Snackbar.make(coordinatorLayout, R.string.ian_download_update_searching, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
        } else {
            // No network, show error instead of searching
            new AlertDialog.Builder(OfflineMapsActivity.this)
                    .setTitle(com.evtevan.navigation.R.string.network_disabled)
                    .setMessage(com.evtevan.navigation.R.string.network_disabled_long)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    void updateStorageInfo() {
        storageTypeText.setText(settings.getNavigationStorageTypeInternal().get() ? R.string.ian_download_storage_internal_title : R.string.ian_download_storage_external_title);

        // Space is measured on the configured navigation storage path, in bytes.
        long total = FileSizeFormatter.getTotalSpace(settings.getNavigationStorageLocation().get());
        long remaining = FileSizeFormatter.getFreeSpace(settings.getNavigationStorageLocation().get());
        // Above 1024³ bytes (1 GiB) free, gigabytes are shown; below that, the size formatter
        // picks the unit.
        if (remaining > (long) Math.pow(1024, 3)) {
            storageRemainingText.setText(getString(R.string.ian_download_storage_remaining, FileSizeFormatter.formatGigabytes(remaining)));
        } else {
            storageRemainingText.setText(getString(R.string.ian_download_storage_remaining, FileSizeFormatter.formatSize(remaining, false, false)));
        }

        // The bar shows the used share: total 64 GiB with 16 GiB free gives (64−16)/64·100 = 75,
        // so the bar is set to 75 of 100.
        double percentage = ((total - remaining) / (double) total) * 100;

        storageProgress.setMax(100);
        storageProgress.setProgress((int) percentage);
    }

    /**
     * Entry point for a fresh tree. The caller must reset pendingCount to 1, processedCount to 0
     * and clear collectedPackages first.
     */
    public void onPackagesReceived(MapPackage rootPackage) {
        collectPackages(rootPackage);
    }

    /**
     * Only package listing and update checks are handled here. The remaining callbacks are empty,
     * with installs, deletes and updates driven through OfflineMapService_ and its broadcasts.
     */
    private MapLoader.Listener mapLoaderListener = new MapLoader.Listener() {
        @Override
        public void onInstallationSize(long diskSize, long netSize) {
        }

        @Override
        public void onGetMapPackagesComplete(MapPackage rootPackage, MapLoader.ResultCode resultCode) {
            if (resultCode == MapLoader.ResultCode.OPERATION_SUCCESSFUL) {
                // Resets the walk counters and collected rows before collectPackages starts from
                // the root.
                pendingCount = 1; // the root itself
                processedCount = 0;
                collectedPackages.clear();
                onPackagesReceived(rootPackage);
            }
            // Already working, load cache instead
            else if (resultCode == MapLoader.ResultCode.OPERATION_BUSY) {
                // Other result codes leave the loading view as it is.
                loadCachedPackages();
            }
        }

        @Override
        public void onPerformMapDataUpdateComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {
        }

        @Override
        public void onInstallMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {
        }

        @Override
        public void onUninstallMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {
        }

        @Override
        public void onProgress(int percentage) {
        }

        @Override
        public void onCheckForUpdateComplete(boolean updateAvailable, String currentMapVersion, String newMapVersion, MapLoader.ResultCode resultCode) {
            if (!isFinishing()) {
                if (snackbar != null && snackbar.isShown())
                    snackbar.dismiss();

                // Show update prompt
                if (resultCode == MapLoader.ResultCode.OPERATION_SUCCESSFUL && updateAvailable) {
                    new AlertDialog.Builder(OfflineMapsActivity.this)
                            .setMessage(getString(R.string.ian_download_update_found, currentMapVersion, newMapVersion))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Action type 2 with this package id asks the service to
                                    // perform the map-data update.
                                    appState.getDownloadPackageId().put(98989);
                                    appState.getDownloadActionType().put(2);
                                    OfflineMapService_.builder(OfflineMapsActivity.this).start();

                                    snackbar = Snackbar.make(coordinatorLayout, R.string.ian_download_notification_updated_progress, Snackbar.LENGTH_SHORT);
                                    snackbar.show();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                } else {
                    // Show error
                    String msg;
                    // When the recommended row is present it is not an installed map, so one row
                    // then counts as none: a list holding only the recommended row gives 1 ≤ 1 and
                    // the "no maps" message.
                    if (installedPackages == null || installedPackages.size() <= (recommendedPackage != null ? 1 : 0)) {
                        msg = getString(R.string.ian_download_update_nomaps);
                    } else {
                        // Failures show the result code's ordinal inside the generic error text.
                        msg = resultCode == MapLoader.ResultCode.OPERATION_SUCCESSFUL ? getString(R.string.ian_download_update_ready, currentMapVersion) : getString(R.string.ian_download_notification_error_generic, String.valueOf(resultCode.ordinal()));
                    }

                    snackbar = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        }
    };

    private MapLoader.MapPackageAtCoordinateListener coordinateListener = new MapLoader.MapPackageAtCoordinateListener() {
        @Override
        public void onGetMapPackageAtCoordinateComplete(MapPackage mapPackage, GeoCoordinate geoCoordinate, MapLoader.ResultCode resultCode) {
            // A recommendation is made only for a successful lookup of a package that is not
            // installed and is not the one being downloaded.
            if (resultCode == MapLoader.ResultCode.OPERATION_SUCCESSFUL && mapPackage != null && mapPackage.getInstallationState() == MapPackage.InstallationState.NOT_INSTALLED && mapPackage.getId() != appState.getDownloadPackageId().get()) {
                boolean notInList = true;
                // Skips packages that already have a row, matched by id.
                for (SimpleMapPackage smp : installedPackages) {
                    if (smp.getId() == mapPackage.getId()) {
                        notInList = false;
                        break;
                    }
                }

                if (notInList) {
                    recommendedPackage = new SimpleMapPackage(mapPackage);
                    recommendedPackage.setType(SimpleMapPackage.PackageType.RECOMMENDED);
                    // requestLookup false adds this single row to the existing ones. lookupStarted
                    // is already true, so setPackages then only reveals the list.
                    setPackages(Collections.singletonList(recommendedPackage), false);
                } else
                    showPackageList();
            } else
                showPackageList();
        }
    };

    /**
     * Binds SimpleMapPackage rows and decides per row which of delete, update and download is
     * offered, from appState's current operation.
     */
    private class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder> {
        private List<SimpleMapPackage> packages;
        private Context context;
        private OfflinePreferences appState;
        /**
         * Snapshots of the operation state at the last list update, passed with the current values
         * to PackageDiffCallback so that rows can be redrawn when the operation changes even if
         * the list stays the same.
         */
        private int lastPackageId, lastDownloadState;

        public PackageAdapter(Context context, List<SimpleMapPackage> packages, OfflinePreferences appState) {
            this.context = context;
            this.packages = packages;
            this.appState = appState;
            lastDownloadState = appState.getDownloadActionType().get();
            lastPackageId = appState.getDownloadPackageId().get();
        }

        private Context getContext() {
            return context;
        }

        @Override
        public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View packageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_mappackage_installed, parent, false);

            return new PackageViewHolder(packageView);
        }

        @Override
        public void onBindViewHolder(PackageViewHolder holder, int position) {
            // Reads from the shared installedPackages list.
            final SimpleMapPackage pkg = packages.get(position);
            if (pkg == null)
                return;

            // A recommended row stops counting as recommended once its package is no longer
            // NOT_INSTALLED.
            boolean recommended = pkg.getType() == SimpleMapPackage.PackageType.RECOMMENDED && pkg.getInstallationState() == MapPackage.InstallationState.NOT_INSTALLED;
            boolean downloadingPackage = pkg.getId() == appState.getDownloadPackageId().get() && appState.getDownloadActionType().get() == 0;
            // An update is offered for a partially installed leaf that is not downloading.
            boolean enableUpdate = !downloadingPackage && (pkg.getInstallationState() == MapPackage.InstallationState.PARTIALLY_INSTALLED && pkg.getChildSize() == 0);

            // Set texts
            if (recommended) {
                holder.nameView.setText(getString(R.string.ian_download_download_recommended, pkg.getTitle()));
                holder.nameView.setTypeface(null, Typeface.ITALIC);
            } else {
                holder.nameView.setText(pkg.getTitle());
                holder.nameView.setTypeface(null, Typeface.NORMAL);
            }
            holder.inlineSizeView.setVisibility(downloadingPackage ? View.VISIBLE : View.GONE);
            holder.sizeView.setVisibility(downloadingPackage ? View.GONE : View.VISIBLE);

            // Show/hide progressbar
            holder.progressBar.setVisibility(downloadingPackage ? View.VISIBLE : View.GONE);

            // Show/hide delete option
            holder.deleteButton.setVisibility(downloadingPackage || (appState.getDownloadPackageId().get() == -1 && !recommended) ? View.VISIBLE : View.GONE);

            // Show/hide update option
            holder.updateButton.setVisibility(enableUpdate && appState.getDownloadPackageId().get() == -1 ? View.VISIBLE : View.GONE);

            // Show/hide download option
            holder.downloadButton.setVisibility(recommended && appState.getDownloadPackageId().get() == -1 ? View.VISIBLE : View.GONE);

            // Sizes
            if (downloadingPackage) {
                // Integer arithmetic in kilobytes: downloadSize 250000 and progress 40 gives 40 ×
                // 2500 = 100000 KB done. The division comes first, so sizes under 100 KB show 0
                // done.
                long currentDownloadSize = downloadProgress * (downloadSize / 100);
                holder.inlineSizeView.setText(FileSizeFormatter.formatSize(currentDownloadSize * 1024, false, false) + " / " + FileSizeFormatter.formatSize(downloadSize * 1024, false, false));
                holder.progressBar.setProgress(downloadProgress);
                holder.progressBar.setMax(100);
            } else {
                holder.sizeView.setText(FileSizeFormatter.formatSize(pkg.getSize() * 1024, true, false));
                holder.sizeView.setTypeface(null, recommended ? Typeface.ITALIC : Typeface.NORMAL);
            }

            // Delete event
            if (downloadingPackage || (appState.getDownloadPackageId().get() == -1 && !recommended)) {
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(getContext().getString(R.string.ian_download_delete_confirm, pkg.getTitle()))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();

                                        // Checked again at click time, because the download may
                                        // have finished or changed since the row was bound.
                                        if (pkg.getId() == appState.getDownloadPackageId().get() && appState.getDownloadActionType().get() == 0) {
                                            ((OfflineMapsActivity) getContext()).cancelDownload();
                                        } else {
                                            ((OfflineMapsActivity) getContext()).deletePackage(pkg);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.no, null)
                                .show();
                    }
                });
            }

            // Update event
            if (enableUpdate && appState.getDownloadPackageId().get() == -1) {
                holder.updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OfflineMapsActivity) getContext()).checkForUpdates();
                    }
                });
            }

            // Download event
            if (recommended && appState.getDownloadPackageId().get() == -1) {
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Check if we have sufficient space
                        long free = FileSizeFormatter.getFreeSpace(settings.getNavigationStorageLocation().get());
                        // Free bytes are turned into kilobytes to compare with the package size. 2
                        // GiB free is 2097152 KB, which allows a 500000 KB package.
                        if ((free / 1024) > pkg.getSize()) {
                            // Stores the new download (action type 0) in appState. The service is
                            // started later from setPackages, once the refreshed list is loaded.
                            appState.getDownloadPackageId().put(pkg.getId());
                            appState.getDownloadName().put(pkg.getTitle());
                            appState.getDownloadActionType().put(0);
                            appState.getActiveDownloadSize().put(pkg.getSize());
                            appState.getActiveDownloadProgress().put(0);
                            // Cleared so that the next full list does not add the package again as
                            // a separate recommended row.
                            recommendedPackage = null;

                            // Refresh state
                            downloadSize = appState.getActiveDownloadSize().get();
                            downloadProgress = appState.getActiveDownloadProgress().get();
                            // Runs while downloadState still holds its earlier value, which
                            // decides whether a live list or the cache is loaded. The new action
                            // type is copied in afterwards.
                            startMapLoading();
                            downloadState = appState.getDownloadActionType().get();
                        } else {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(settings.getNavigationStorageTypeInternal().get() ? R.string.ian_download_storage_internal_title : R.string.ian_download_storage_external_title)
                                    .setMessage(getString(R.string.ian_download_notification_error_disk) + ".")
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return packages.size();
        }

        public void updateList(List<SimpleMapPackage> newList) {
            // The diff is computed against the old contents before they are replaced, together
            // with the old and current operation state.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new PackageDiffCallback(packages, newList, lastDownloadState, appState.getDownloadActionType().get(), lastPackageId, appState.getDownloadPackageId().get()));

            // Update current list
            packages.clear();
            packages.addAll(newList);
            // Snapshots are refreshed so that the next diff compares against this state.
            lastDownloadState = appState.getDownloadActionType().get();
            lastPackageId = appState.getDownloadPackageId().get();

            // Update adapter
            diffResult.dispatchUpdatesTo(this);
        }

        /**
         * Looks up each row's views once when the holder is created, so binding only sets their
         * text, visibility and listeners.
         */
        public class PackageViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView, sizeView, inlineSizeView;
            public ProgressBar progressBar;
            public ImageButton deleteButton, updateButton, downloadButton;

            public PackageViewHolder(View itemView) {
                super(itemView);

                // Get UI elements
                nameView = (TextView) itemView.findViewById(R.id.packageName);
                inlineSizeView = (TextView) itemView.findViewById(R.id.packageSizeInline);
                sizeView = (TextView) itemView.findViewById(R.id.packageSize);
                progressBar = (ProgressBar) itemView.findViewById(R.id.packageProgress);
                downloadButton = (ImageButton) itemView.findViewById(R.id.packageDownload);
                updateButton = (ImageButton) itemView.findViewById(R.id.packageUpdate);
                deleteButton = (ImageButton) itemView.findViewById(R.id.packageDelete);
            }
        }
    }
}
