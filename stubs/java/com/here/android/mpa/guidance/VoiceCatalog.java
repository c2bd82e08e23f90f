// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the voice catalogue. The catalogue is
// the file voices.txt next to this class; downloads need the engine online, report progress and
// record the voices on the device in the application's shared preferences.
package com.here.android.mpa.guidance;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.here.android.mpa.common.DataFile;
import com.here.android.mpa.common.MapEngine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the catalogue and the set of voices on the device in memory, and records only the
 * downloaded ids in shared preferences; no voice files are fetched or stored, whereas the SDK
 * downloads the voice data from its servers.
 */
public class VoiceCatalog {
    public enum Error { NONE, NO_CONNECTIVITY }

    public interface OnDownloadDoneListener {
        void onDownloadDone(Error error);
    }

    public interface OnProgressListener {
        void onProgress(int percentage);
    }

    private static final String PREFS = "com.here.android.mpa.standin.voices";
    private static final String LOCAL = "local";
    private static final long PROGRESS_STEP_MILLIS = 100;

    private static VoiceCatalog instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VoicePackage> catalog = new ArrayList<>();
    private final Set<Long> local = new LinkedHashSet<>();
    private OnProgressListener progressListener;
    private boolean downloading;

    private VoiceCatalog() {
        refreshVoiceSkins();
    }

    public static synchronized VoiceCatalog getInstance() {
        if (instance == null) {
            instance = new VoiceCatalog();
        }
        return instance;
    }

    private static List<VoicePackage> readCatalog() {
        List<VoicePackage> packages = new ArrayList<>();
        for (String[] f : DataFile.read(VoiceCatalog.class, "voices.txt")) {
            packages.add(new VoicePackage(Long.parseLong(f[0]), f[1], f[2], VoicePackage.Gender.valueOf(f[3]),
                    Boolean.parseBoolean(f[4])));
        }
        return packages;
    }

    /** Loads the catalogue; false (and no callback) while a download runs. */
    public boolean downloadCatalog(final OnDownloadDoneListener listener) {
        if (downloading) {
            return false;
        }
        final boolean online = MapEngine.isOnline();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (online) {
                    catalog.clear();
                    catalog.addAll(readCatalog());
                }
                listener.onDownloadDone(online ? Error.NONE : Error.NO_CONNECTIVITY);
            }
        });
        return true;
    }

    public List<VoicePackage> getCatalogList() {
        return new ArrayList<>(catalog);
    }

    /** Reads again which voices are on the device. */
    public void refreshVoiceSkins() {
        local.clear();
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            for (String id : prefs.getString(LOCAL, "").split(",")) {
                if (!id.isEmpty()) {
                    local.add(Long.parseLong(id));
                }
            }
        }
    }

    public boolean isLocalVoiceSkin(long id) {
        return local.contains(id);
    }

    public VoiceSkin getLocalVoiceSkin(long id) {
        if (!local.contains(id)) {
            return null;
        }
        VoicePackage p = find(id);
        return p != null ? new VoiceSkin(p) : null;
    }

    public boolean deleteVoiceSkin(VoiceSkin skin) {
        if (skin == null || !local.remove(skin.getId())) {
            return false;
        }
        save();
        return true;
    }

    public void setOnProgressEventListener(OnProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Downloads a voice of the catalogue: progress in steps of 10 %, then the voice is on the device.
     * False (and no callback) for an unknown id or while another download runs.
     */
    public boolean downloadVoice(final long id, final OnDownloadDoneListener listener) {
        if (downloading || find(id) == null) {
            return false;
        }
        if (!MapEngine.isOnline()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadDone(Error.NO_CONNECTIVITY);
                }
            });
            return true;
        }
        downloading = true;
        // Progress runs on a fixed timer, not on any transfer as in the SDK: eleven steps 100 ms
        // apart report 0 to 100 %, so every download ends after one second.
        for (int step = 0; step <= 10; step++) {
            final int percentage = step * 10;
            final boolean last = step == 10;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressListener != null) {
                        progressListener.onProgress(percentage);
                    }
                    if (last) {
                        local.add(id);
                        save();
                        downloading = false;
                        listener.onDownloadDone(Error.NONE);
                    }
                }
            }, step * PROGRESS_STEP_MILLIS);
        }
        return true;
    }

    private VoicePackage find(long id) {
        List<VoicePackage> packages = catalog.isEmpty() ? readCatalog() : catalog;
        for (VoicePackage p : packages) {
            if (p.getId() == id) {
                return p;
            }
        }
        return null;
    }

    private void save() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(LOCAL, TextUtils.join(",", local)).apply();
        }
    }

    private static SharedPreferences prefs() {
        Context context = MapEngine.getAppContext();
        return context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }
}
