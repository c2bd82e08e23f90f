// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): offline map downloads. The package
// tree and the map data version on offer are the file packages.txt next to this class; installs,
// uninstalls and updates run one at a time, report progress and completion to the listeners on the
// main looper, and record what is installed (and its data version) in the application's shared
// preferences. Downloads need the engine online.
package com.here.android.mpa.odml;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.here.android.mpa.common.DataFile;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.MapEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MapLoader {
    public enum ResultCode {
        OPERATION_SUCCESSFUL, OPERATION_BUSY, OPERATION_CANCELLED, INVALID_PARAMETERS, NO_CONNECTIVITY,
        NOT_ENOUGH_DISK_SPACE, NO_UPDATE_TO_PERFORM
    }

    public interface Listener {
        void onProgress(int percentage);

        void onInstallationSize(long diskSize, long networkSize);

        void onGetMapPackagesComplete(MapPackage rootPackage, ResultCode resultCode);

        void onCheckForUpdateComplete(boolean updateAvailable, String currentMapVersion, String newestMapVersion, ResultCode resultCode);

        void onPerformMapDataUpdateComplete(MapPackage rootPackage, ResultCode resultCode);

        void onInstallMapPackagesComplete(MapPackage rootPackage, ResultCode resultCode);

        void onUninstallMapPackagesComplete(MapPackage rootPackage, ResultCode resultCode);
    }

    public interface MapPackageAtCoordinateListener {
        void onGetMapPackageAtCoordinateComplete(MapPackage mapPackage, GeoCoordinate coordinate, ResultCode resultCode);
    }

    private enum Kind { INSTALL, UNINSTALL, UPDATE }

    private static final String PREFS = "com.here.android.mpa.standin.maps";
    private static final String INSTALLED = "installed";
    private static final String VERSION = "version";
    private static final long PROGRESS_STEP_MILLIS = 100;

    private static MapLoader instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final List<MapPackageAtCoordinateListener> coordinateListeners = new ArrayList<>();
    private final Set<Integer> installed = new LinkedHashSet<>();
    private String installedVersion;
    private String offeredVersion;
    private MapPackage root;
    private Kind running;
    private final List<Runnable> steps = new ArrayList<>();

    private MapLoader() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            for (String id : prefs.getString(INSTALLED, "").split(",")) {
                if (!id.isEmpty()) {
                    installed.add(Integer.parseInt(id));
                }
            }
            installedVersion = prefs.getString(VERSION, null);
        }
        HashMap<Integer, MapPackage> byId = new HashMap<>();
        for (String[] f : DataFile.read(MapLoader.class, "packages.txt")) {
            if (f[0].equals("version")) {
                offeredVersion = f[1];
                continue;
            }
            GeoBoundingBox area = f[4].isEmpty() ? null : new GeoBoundingBox(
                    new GeoCoordinate(Double.parseDouble(f[4]), Double.parseDouble(f[5])),
                    new GeoCoordinate(Double.parseDouble(f[6]), Double.parseDouble(f[7])));
            MapPackage p = new MapPackage(Integer.parseInt(f[0]), f[2], Long.parseLong(f[3]), area, installed);
            byId.put(p.getId(), p);
            int parent = Integer.parseInt(f[1]);
            if (parent < 0) {
                root = p;
            } else {
                byId.get(parent).addChild(p);
            }
        }
    }

    public static synchronized MapLoader getInstance() {
        if (instance == null) {
            instance = new MapLoader();
        }
        return instance;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addMapPackageAtCoordinateListener(MapPackageAtCoordinateListener listener) {
        if (!coordinateListeners.contains(listener)) {
            coordinateListeners.add(listener);
        }
    }

    public void removeMapPackageAtCoordinateListener(MapPackageAtCoordinateListener listener) {
        coordinateListeners.remove(listener);
    }

    /** The stand-in's packages hold no separate realistic-view data, so this changes nothing. */
    public void deselectDataGroup(MapPackage.SelectableDataGroup group) {
    }

    /** The package tree; OPERATION_BUSY while an install, uninstall or update runs. */
    public boolean getMapPackages() {
        final ResultCode code = running != null ? ResultCode.OPERATION_BUSY : ResultCode.OPERATION_SUCCESSFUL;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : new ArrayList<>(listeners)) {
                    l.onGetMapPackagesComplete(code == ResultCode.OPERATION_SUCCESSFUL ? root : null, code);
                }
            }
        });
        return true;
    }

    /** The deepest package covering the coordinate (null where none does). */
    public boolean getMapPackageAtCoordinate(final GeoCoordinate coordinate) {
        if (coordinate == null || !coordinate.isValid()) {
            return false;
        }
        final MapPackage found = root != null ? root.at(coordinate) : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MapPackageAtCoordinateListener l : new ArrayList<>(coordinateListeners)) {
                    l.onGetMapPackageAtCoordinateComplete(found, coordinate, ResultCode.OPERATION_SUCCESSFUL);
                }
            }
        });
        return true;
    }

    /** Installs the packages (with all their leaves). */
    public boolean installMapPackages(List<Integer> packageIds) {
        final Set<Integer> leaves = leavesOf(packageIds);
        long size = 0;
        for (int id : leaves != null ? leaves : new LinkedHashSet<Integer>()) {
            if (!installed.contains(id)) {
                size += root.find(id).getSize();
            }
        }
        ResultCode refused = leaves == null ? ResultCode.INVALID_PARAMETERS : refusal(true);
        if (refused == null && !fits(size)) {
            refused = ResultCode.NOT_ENOUGH_DISK_SPACE;
        }
        if (refused != null) {
            complete(Kind.INSTALL, refused);
            return false;
        }
        for (Listener l : new ArrayList<>(listeners)) {
            l.onInstallationSize(size, size);
        }
        // No map data is fetched here, unlike the HERE SDK, whose installs download the packages
        // from its servers. This stub only adds the chosen leaf ids to the installed set after
        // eleven progress reports spaced 100 ms apart, and then saves that set in the shared
        // preferences.
        start(Kind.INSTALL, new Runnable() {
            @Override
            public void run() {
                if (installed.isEmpty()) {
                    installedVersion = offeredVersion;
                }
                installed.addAll(leaves);
                save();
            }
        });
        return true;
    }

    /** Removes the packages (with all their leaves). */
    public boolean uninstallMapPackages(List<Integer> packageIds) {
        final Set<Integer> leaves = leavesOf(packageIds);
        ResultCode refused = leaves == null ? ResultCode.INVALID_PARAMETERS : refusal(false);
        if (refused != null) {
            complete(Kind.UNINSTALL, refused);
            return false;
        }
        start(Kind.UNINSTALL, new Runnable() {
            @Override
            public void run() {
                installed.removeAll(leaves);
                if (installed.isEmpty()) {
                    installedVersion = null;
                }
                save();
            }
        });
        return true;
    }

    /** Tells whether the installed maps are older than the data on offer. */
    public boolean checkForMapDataUpdate() {
        final ResultCode refused = refusal(true);
        final String current = installedVersion != null ? installedVersion : offeredVersion;
        final boolean available = refused == null && updateAvailable();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : new ArrayList<>(listeners)) {
                    l.onCheckForUpdateComplete(available, current, offeredVersion,
                            refused != null ? refused : ResultCode.OPERATION_SUCCESSFUL);
                }
            }
        });
        return true;
    }

    /** Brings the installed maps to the data version on offer. */
    public boolean performMapDataUpdate() {
        ResultCode refused = refusal(true);
        if (refused == null && !updateAvailable()) {
            refused = ResultCode.NO_UPDATE_TO_PERFORM;
        }
        if (refused != null) {
            complete(Kind.UPDATE, refused);
            return false;
        }
        // No new map data is downloaded here, unlike the HERE SDK, whose update fetches the newer
        // data. This stub only swaps the recorded version for the one on offer after the timed
        // progress steps.
        start(Kind.UPDATE, new Runnable() {
            @Override
            public void run() {
                installedVersion = offeredVersion;
                save();
            }
        });
        return true;
    }

    /** Stops the running install, uninstall or update; nothing of it is recorded. */
    public boolean cancelCurrentOperation() {
        if (running == null) {
            return false;
        }
        for (Runnable step : steps) {
            handler.removeCallbacks(step);
        }
        steps.clear();
        Kind kind = running;
        running = null;
        complete(kind, ResultCode.OPERATION_CANCELLED);
        return true;
    }

    private boolean updateAvailable() {
        return installedVersion != null && !installedVersion.equals(offeredVersion);
    }

    private ResultCode refusal(boolean needsNetwork) {
        if (running != null) {
            return ResultCode.OPERATION_BUSY;
        }
        if (needsNetwork && !MapEngine.isOnline()) {
            return ResultCode.NO_CONNECTIVITY;
        }
        return null;
    }

    private Set<Integer> leavesOf(List<Integer> packageIds) {
        if (packageIds == null || packageIds.isEmpty() || root == null) {
            return null;
        }
        Set<Integer> leaves = new LinkedHashSet<>();
        for (Integer id : packageIds) {
            MapPackage p = id != null ? root.find(id) : null;
            if (p == null) {
                return null;
            }
            for (MapPackage leaf : p.leaves()) {
                leaves.add(leaf.getId());
            }
        }
        return leaves;
    }

    private static boolean fits(long kilobytes) {
        Context context = MapEngine.getAppContext();
        return context == null || kilobytes * 1024 <= context.getFilesDir().getUsableSpace();
    }

    /** Progress in steps of 10 %, then the change is applied and the listeners hear success. */
    private void start(final Kind kind, final Runnable apply) {
        running = kind;
        for (int step = 0; step <= 10; step++) {
            final int percentage = step * 10;
            final boolean last = step == 10;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    steps.remove(this);
                    for (Listener l : new ArrayList<>(listeners)) {
                        l.onProgress(percentage);
                    }
                    if (last) {
                        apply.run();
                        running = null;
                        complete(kind, ResultCode.OPERATION_SUCCESSFUL);
                    }
                }
            };
            steps.add(r);
            handler.postDelayed(r, step * PROGRESS_STEP_MILLIS);
        }
    }

    private void complete(final Kind kind, final ResultCode code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : new ArrayList<>(listeners)) {
                    switch (kind) {
                        case INSTALL:
                            l.onInstallMapPackagesComplete(root, code);
                            break;
                        case UNINSTALL:
                            l.onUninstallMapPackagesComplete(root, code);
                            break;
                        default:
                            l.onPerformMapDataUpdateComplete(root, code);
                    }
                }
            }
        });
    }

    private void save() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(INSTALLED, TextUtils.join(",", installed)).putString(VERSION, installedVersion).apply();
        }
    }

    private static SharedPreferences prefs() {
        Context context = MapEngine.getAppContext();
        return context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }
}
