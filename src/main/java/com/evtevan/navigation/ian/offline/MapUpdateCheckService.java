/*
 * Runs as an IntentService worker that checks whether installed offline map data has an update,
 * then either notifies the user or queues a background update. onHandleIntent, guarded by the
 * static isRunning flag, registers a MapLoader listener, asks for the package tree and polls the
 * volatile finished flag every second, since the loader answers only through callbacks. The
 * package-tree callback counts installed leaves with scanPackage and, if there are any, asks for
 * an update check. The update-check callback acts on the result. finishCheck ends each started
 * check by detaching the listener, recording success and releasing the polling loop.
 */
package com.evtevan.navigation.ian.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.Version;
import com.here.android.mpa.odml.MapLoader;
import com.here.android.mpa.odml.MapPackage;
import com.evtevan.navigation.R;

import java.util.concurrent.TimeUnit;

public class MapUpdateCheckService extends IntentService {
    /**
     * Checks installed map packages for data updates when the last check is older
     * than 7 days or the SDK version or app version code changed since then.
     */


    public static Notification buildUpdateNotification(Context context) {
        // A tap opens InstalledMapsActivity_ with searchForUpdates set to true.
        // FLAG_CANCEL_CURRENT replaces any pending intent left from an earlier notification.
        PendingIntent intent = PendingIntent.getActivity(
                context,
                0,
                InstalledMapsActivity_
                        .builder(context)
                        .get()
                        .putExtra("searchForUpdates", true), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Auto-cancel removes the notification once it is tapped.
        return new androidx.core.app.NotificationCompat.Builder(
                context,
                "com.evtevan.navigation.notification.channel.downloads.mapupdates"
        ).setContentTitle(context.getString(R.string.ian_download_notification_update_title)).setContentText(context.getString(R.string.ian_download_notification_update_subtitle)).setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS).setSmallIcon(R.drawable.ic_notification).setColor(ContextCompat.getColor(context, R.color.colorNotification)).setShowWhen(true).setWhen(System.currentTimeMillis()).setOngoing(false).setAutoCancel(true).setContentIntent(intent).setPriority(NotificationCompat.PRIORITY_DEFAULT).build();
    }



    NotificationManager notificationManager;
    ConnectivityManager connectivityManager;

    OfflinePreferences prefs;


    MapLoader mapLoader;
    /**
     * Written by finishCheck from the listener callbacks and read by the polling loop in
     * onHandleIntent. volatile makes that write visible to the loop.
     */
    volatile boolean finished = false;

    /**
     * Static, so it is shared by every instance of the service.
     */
    static boolean isRunning = false;

    /**
     * Counters for scanPackage, reset by onGetMapPackagesComplete before each scan.
     */
    private int totalPackages = 0;
    private int visitedPackages = 0;
    private int installedPackages = 0;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public MapUpdateCheckService() {
        super("MapUpdateCheckService");
    }

    /**
     * Recursive post-order walk. Each child adds one to totalPackages before it is visited, and
     * each node adds one to visitedPackages after its children, so the two are equal only when the
     * root finishes. Example: a root with installed leaf A and uninstalled leaf B reaches total 3;
     * A and B bring visited to 1 and 2, the root makes it 3, and installedPackages 1 starts the
     * update check.
     */
    public void scanPackage(MapPackage pack) {
        if (pack.getChildren().size()==0) {
            // Only leaves are counted as installed; a parent's own state is not read.
            if (pack.getInstallationState() == MapPackage.InstallationState.INSTALLED || pack.getInstallationState() == MapPackage.InstallationState.PARTIALLY_INSTALLED) {
                installedPackages++;
            }
        } else {
            for (MapPackage child : pack.getChildren()) {
                totalPackages++;
                scanPackage(child);
            }
        }
        visitedPackages++;

        if (visitedPackages==totalPackages && installedPackages>0) {
            mapLoader.checkForMapDataUpdate();
        } else if (visitedPackages == totalPackages) { finishCheck(true); }
    }


    /**
     * On failure the stored values stay untouched, so the next run is still due. On success it
     * records the values that onHandleIntent compares against.
     */
    void finishCheck(boolean success) {

        if (mapLoader != null) {
            mapLoader.removeListener(listener);
        }

        if (success) {
            prefs.getLastUpdateCheck().put(System.currentTimeMillis());
            prefs.getLastSdkVersionCheck().put(Version.getSdkVersion());
            prefs.getLastVersionCodeCheck().put(200961);
        }

        // Setting finished releases the polling loop in onHandleIntent.
        isRunning = false;
        finished = true;
    }

    MapLoader.Listener listener = new MapLoader.Listener() {
        @Override
        public void onProgress(int percentage) {

        }

        @Override
        public void onInstallationSize(long diskSize, long networkSize) {

        }

        @Override
        public void onInstallMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {

        }

        @Override
        public void onUninstallMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {

        }

        @Override
        public void onCheckForUpdateComplete(boolean updateAvailable, String currentMapVersion, String newestMapVersion, MapLoader.ResultCode resultCode) {
            // When an update exists, ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager) chooses between posting a
            // notification and setting the background update entries in prefs and starting
            // OfflineMapService_.
            if (resultCode== MapLoader.ResultCode.OPERATION_SUCCESSFUL && updateAvailable) {
                if (androidx.core.net.ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager)) {
                    notifyUpdateAvailable();
                } else {
                    // A download action type other than -1 also makes later runs skip the check
                    // until the value is -1 again.
                    prefs.getBackgroundUpdate().put(Boolean.TRUE);
                    prefs.getDownloadPackageId().put(98989);
                    prefs.getDownloadActionType().put(2);

                    OfflineMapService_
                            .builder(getApplicationContext())
                            .start();
                }
            }

            // The check is recorded as successful whatever the result code, so a failed update
            // query also waits for the next due time.
            finishCheck(true);

        }

        @Override
        public void onPerformMapDataUpdateComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {

        }

        @Override
        public void onGetMapPackagesComplete(MapPackage rootPackage, MapLoader.ResultCode resultCode) {
            if (resultCode== MapLoader.ResultCode.OPERATION_SUCCESSFUL) {


                // Counters restart for each package list result; the root counts as one package.
                totalPackages = 1;
                visitedPackages = 0;
                installedPackages = 0;

                // The root's own visit ends the scan and leads to either checkForMapDataUpdate or
                // finishCheck.
                scanPackage(rootPackage);

            } else {
                // Failure ends the run without recording a check.
                finishCheck(false);
            }
        }
    };


    /**
     * Uses a fixed notification id, so a later post replaces the earlier notification instead of
     * adding another.
     */
    public void notifyUpdateAvailable() {
        notificationManager.notify(400, buildUpdateNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.i("MapUpdateCheckService", "MapUpdateCheckService running? " + String.valueOf(isRunning));
        // A run that finds the flag set returns at once. The flag is cleared again at the end,
        // whether or not a check ran.
        if (isRunning) return;
        isRunning = true;
        Log.i("MapUpdateCheckService", "MapUpdateCheckService starting");

        /**
         * Initialized, due to check and no downloads or updates in progress
         */
        if (MapEngine.isInitialized()
                && (prefs.getLastUpdateCheck().get() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7) || prefs.getLastSdkVersionCheck().get()==null || !prefs.getLastSdkVersionCheck().get().equals(Version.getSdkVersion()) || prefs.getLastVersionCodeCheck().get()!=200961)
                && prefs.getDownloadActionType().get()==-1) {

            finished = false;
            mapLoader = MapLoader.getInstance();
            mapLoader.addListener(listener);
            mapLoader.deselectDataGroup(MapPackage.SelectableDataGroup.RealisticViews4x3);
            mapLoader.deselectDataGroup(MapPackage.SelectableDataGroup.RealisticViews5x3);
            mapLoader.getMapPackages();

            // Blocks the worker thread until finishCheck sets finished, so onHandleIntent does not
            // return while MapLoader callbacks are still pending.
            while (!finished) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        Log.i("MapUpdateCheckService", "MapUpdateCheckService quitting");
        // Also needed on the path where no check was due, since finishCheck never ran there.
        isRunning=false;
    }

}
