/*
 * Keeps at most one navigation voice package installed to match the user's settings, using the
 * HERE voice catalog. onHandleIntent broadcasts "voiceStart" and, if the map engine is
 * initialized, calls loadCatalog. loadCatalog downloads the catalog, and its callback runs
 * selectAndDownloadVoice, which picks a package, deletes other local skins and downloads the
 * chosen one if needed. Every outcome ends in finishService, which broadcasts "voiceQuit" with a
 * success flag and a stage code. Except on a duplicate start, it also sets done, releasing the
 * worker thread that has been polling every 500 ms.
 */
package com.evtevan.navigation.ian;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.guidance.VoiceCatalog;
import com.here.android.mpa.guidance.VoicePackage;
import com.evtevan.navigation.R;
import com.evtevan.navigation.SettingsActivity_;
import com.evtevan.navigation.preferences.SettingsPreferences;

import java.util.List;

public class VoiceCatalogService extends IntentService {

    /**
     * Static, so it is shared across service instances. It is set at the start of a run and
     * cleared by finishService, except when finishService is called with error set to true.
     */
    static boolean running = false;
    SettingsPreferences settings;
    NotificationManager notificationManager;
    /**
     * Written by finishService from the catalog callbacks and read by the polling loop in
     * onHandleIntent, hence volatile.
     */
    volatile boolean done = false;
    private VoiceCatalog catalog;

    public VoiceCatalogService() {
        super("VoiceCatalogService");
    }

    /**
     * Below 100 the notification shows, for example, "40%" with the bar at 40 of 100. At 100 the
     * title switches to the second string, the percentage text is dropped and the bar becomes
     * indeterminate. Tapping the notification opens settings.
     */
    private Notification buildProgressNotification(int progress, VoicePackage selectedPackage) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.evtevan.navigation.notification.channel.downloads.voicecatalog");
        builder.setContentTitle(getString((progress == 100) ? R.string.ian_download_notification_install_progress2 : R.string.ian_download_notification_install_progress, selectedPackage.getLocalizedLanguage() + " \uD83D\uDD09"));
        if (progress != 100) {
            builder.setContentText(progress + "%");
        }
        builder.setShowWhen(false)
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setColor(ContextCompat.getColor(VoiceCatalogService.this, R.color.colorNotification))
                .setProgress(100, progress, progress == 100)
                .setContentIntent(PendingIntent.getActivity(this, 0, SettingsActivity_.intent(this).get(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    /**
     * Returns the first package in list order that matches, or null when none does, including for
     * an empty list. With an id other than -1, only an exact id match counts. Otherwise the MARC
     * code must equal the preferred-voice string (ignoring case) and isTts must equal mustTTS. For
     * non-TTS packages with matchGender set, the gender ordinal must also equal the
     * preferred-gender setting; TTS packages ignore gender.
     */
    private VoicePackage findVoicePackage(List<VoicePackage> pkgs, long id, boolean mustTTS, boolean matchGender) {
        VoicePackage foundPkg = null;
        for (VoicePackage pkg : pkgs) {
            boolean matches = false;
            if (id != -1) {
                if (pkg.getId() == id) {
                    matches = true;
                }
            } else {
                // match on language and filter on TTS or not, and on gender for non-TTS voices if matchGender is true
                if (pkg.getMarcCode().compareToIgnoreCase(getString(R.string.ian_settings_voice_preferred)) == 0) {
                    if ((pkg.isTts() && mustTTS) || (!pkg.isTts() && !mustTTS)) {
                        if (mustTTS || (!matchGender || pkg.getGender().ordinal() == settings.getNavigationVoicePreferredGender().get())) {
                            matches = true;
                        }
                    }
                }
            }
            if (matches) {
                foundPkg = pkg;
                break;
            }
        }
        return foundPkg;
    }

    /**
     * With error set to true, it still broadcasts and cancels the notification but leaves running
     * and done alone, so the active run keeps control. Stage codes: -1 already installed, 100
     * duplicate start, 101 engine not ready, 102 nothing downloaded, 103 empty catalog, 200 plus
     * the catalog error ordinal, and 300 plus the voice download error ordinal.
     */
    private void finishService(boolean error, boolean success, int stage) {
        Intent intent = new Intent("voiceQuit");
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", success);
        bundle.putInt("code", stage);
        intent.putExtras(bundle);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // 300 is the id that startForeground uses for the progress notification.
        notificationManager.cancel(300);

        if (!error) {
            Log.i("VoiceCatalogService", "VoiceCatalogService quitting");
            running = false;
            done = true;
        }
    }

    void loadCatalog() {
        // Voice skins are refreshed only when the stored preferred language is null, empty, or
        // different from the current preferred-voice string.
        if (settings.getNavigationVoicePreferredLanguage().get() == null ||
                settings.getNavigationVoicePreferredLanguage().get().equals("") ||
                !settings.getNavigationVoicePreferredLanguage().get().equals(getString(R.string.ian_settings_voice_preferred))) {
            catalog.refreshVoiceSkins();
        }
        catalog.downloadCatalog(new VoiceCatalog.OnDownloadDoneListener() {
            @Override
            public void onDownloadDone(VoiceCatalog.Error error) {
                if (error == VoiceCatalog.Error.NONE) {
                    selectAndDownloadVoice();
                } else {
                    Log.i("VoiceCatalogService", "VoiceCatalogService can't start because catalog download failed with " + error);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Downloading voice catalog failed with " + error + (settings.getOfflineMode().get() ? " (offline)" : "")));

                    // Catalog errors are offset by 200, so an error with ordinal 3 reports code
                    // 203.
                    finishService(false, false, error.ordinal() + 200);
                }
            }
        });
    }

    void selectAndDownloadVoice() {
        List<VoicePackage> voicePackages = catalog.getCatalogList();
        if (voicePackages.size() > 0) {
            // Fallback order: first the override package id. If that is missing, the override is
            // reset to -1 and a TTS voice in the preferred language is tried. Next comes a non-TTS
            // voice of the preferred gender, then a non-TTS voice of any gender.
            VoicePackage selectedPackage = findVoicePackage(voicePackages, settings.getNavigationVoiceOverridePackage().get(), true, true);
            if (selectedPackage == null) {
                settings.getNavigationVoiceOverridePackage().put((long) -1);
                selectedPackage = findVoicePackage(voicePackages, -1, true, true);
            }
            if (selectedPackage == null) {
                selectedPackage = findVoicePackage(voicePackages, -1, false, true);
            }
            if (selectedPackage == null) {
                selectedPackage = findVoicePackage(voicePackages, -1, false, false);
            }

            // Deletes every downloaded skin except the selected one, and deletes that one too when
            // voice is disabled.
            for (VoicePackage vp : voicePackages) {
                if (catalog.isLocalVoiceSkin(vp.getId())) {
                    if (settings.getNavigationVoiceEnabled().get() && selectedPackage != null && vp.getId() == selectedPackage.getId()) {
                        // leave the one we've selected alone
                        continue;
                    }
                    catalog.deleteVoiceSkin(catalog.getLocalVoiceSkin(vp.getId()));
                }
            }

            if (settings.getNavigationVoiceEnabled().get() && selectedPackage != null) {
                final VoicePackage selectedPackage2 = selectedPackage;
                // The package is already on disk, so its id and the language are recorded and the
                // run finishes successfully with code -1.
                if (catalog.isLocalVoiceSkin(selectedPackage.getId())) {
                    // voice skin is already downloaded
                    settings.getNavigationVoicePackageId().put(selectedPackage.getId());
                    settings.getNavigationVoicePreferredLanguage().put(getString(R.string.ian_settings_voice_preferred));
                    finishService(false, true, -1);
                } else {
                    // download it now
                    settings.getNavigationVoicePackageId().put((long) -1);
                    settings.getNavigationVoicePreferredLanguage().put(getString(R.string.ian_settings_voice_preferred));

                    catalog.setOnProgressEventListener(new VoiceCatalog.OnProgressListener() {
                        @Override
                        public void onProgress(int percentage) {
                            // Each progress event reposts the foreground notification under id 300
                            // and broadcasts "voiceProgress" with the percentage.
                            startForeground(300, buildProgressNotification(percentage, selectedPackage2));

                            Intent intent = new Intent("voiceProgress");
                            intent.putExtra("progress", percentage);
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VoiceCatalogService.this).sendBroadcast(intent);
                        }
                    });

                    // The service goes foreground at 0% before the download starts.
                    startForeground(300, buildProgressNotification(0, selectedPackage));
                    catalog.downloadVoice(selectedPackage.getId(), new VoiceCatalog.OnDownloadDoneListener() {
                        @Override
                        public void onDownloadDone(VoiceCatalog.Error error) {
                            if (error == VoiceCatalog.Error.NONE) {
                                settings.getNavigationVoicePackageId().put(selectedPackage2.getId());
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(new Exception("Downloading voice package failed with " + error + (settings.getOfflineMode().get() ? " (offline)" : "")));
                            }
                            // Download results are offset by 300. Success is true only for NONE,
                            // which still reports 300 plus NONE's ordinal.
                            finishService(false, (error == VoiceCatalog.Error.NONE), error.ordinal() + 300);
                        }
                    });
                }
            } else {
                settings.getNavigationVoicePackageId().put((long) -1);
                // Code 102 reports success when voice is disabled and failure when voice is
                // enabled but no package matched.
                finishService(false, !settings.getNavigationVoiceEnabled().get(), 102);  // nothing to do.
            }
        } else {
            // An empty catalog list finishes as a failure with code 103.
            finishService(false, false, 103);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("VoiceCatalogService", "VoiceCatalogService running? " + running);
        // A second start during a run gets an immediate "voiceQuit" with success and code 100, and
        // returns without resetting running or done.
        if (running) {
            finishService(true, true, 100);
            return;
        }
        running = true;
        done = false;

        Log.i("VoiceCatalogService", "VoiceCatalogService starting");
        Intent startIntent = new Intent("voiceStart");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(startIntent);

        if (MapEngine.isInitialized()) {
            catalog = VoiceCatalog.getInstance();

            loadCatalog();

            // Blocks the IntentService worker thread until done is set, because the service stops
            // itself once onHandleIntent returns, while the catalog callbacks are still pending.
            while (true) {
                if (done) {
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.i("VoiceCatalogService", "VoiceCatalogService can't start because map engine isn't ready");
            finishService(false, false, 101);
        }
    }

    public enum VoiceServiceStage {
        START, PROGRESS, QUIT
    }
}
