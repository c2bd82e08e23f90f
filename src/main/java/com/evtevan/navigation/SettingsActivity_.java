/*
 * Extends SettingsActivity to supply its preference stores and alarm service, bind the settings
 * rows and switches, and route chosen methods to the proper thread. onCreate makes this instance's
 * OnViewChangedNotifier current while initDependencies registers with it and reads the
 * intentChangeMapStorage extra. It then restores the previous notifier and sets the
 * settings_screen layout. That layout call fires onViewChanged, which binds the views, attaches
 * the row click handlers, and then runs setupToolbar, showStorageChoiceIfNeeded and
 * initMapEngineThenDownload. downloadVoiceCatalog and onCatalogLoaded run their superclass bodies
 * on a background executor, while refreshUi is queued for the main thread.
 */
package com.evtevan.navigation;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.here.android.mpa.guidance.VoicePackage;
import com.evtevan.navigation.ian.offline.OfflinePreferences;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.UserPreferences;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.List;

public final class SettingsActivity_
    extends SettingsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Every setContentView overload fires this notifier. The listener registered on it in
     * initDependencies is what turns a layout change into a call to onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initDependencies registers with whatever notifier is current, so this instance's
        // notifier must be current first. The earlier one is kept to be restored right after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        initDependencies(savedInstanceState);
        // The preferences, alarm service and hasStorage are set before this runs, but no view
        // field is bound yet.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Views are bound only now, when this call fires the notifier and onViewChanged runs.
        setContentView(R.layout.settings_screen);
    }

    /**
     * Runs ahead of super.onCreate, so the superclass body already sees these fields.
     */
    private void initDependencies(Bundle savedInstanceState) {
        settings = new SettingsPreferences(this);
        subscription = new UserPreferences(this);
        offlineDownloads = new OfflinePreferences(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The system service lookup returns an Object, so the cast to AlarmManager is needed for
        // the field.
        alarmManager = ((AlarmManager) getSystemService(ALARM_SERVICE));
        // Reads hasStorage from the launching intent before the superclass onCreate runs.
        readIntentExtras();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs again on every setContentView call, rebinding all fields and rerunning the setup
        // calls at the end. A view missing from the layout leaves its field null.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        offlineSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.offlineMode));
        distanceUnitValue = ((TextView) hasViews.internalFindViewById(R.id.distanceUnitValue));
        // Several field names differ from their view IDs: autoRerouteSwitch holds
        // mapTrafficEventObjects, trafficSwitch holds navigationRotationLock, navigationSwitch
        // holds navigationAutoSkip, and avoidHighwaysSwitch holds navigationAutoPause. The ID
        // decides which widget a field really holds.
        autoRerouteSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.mapTrafficEventObjects));
        notificationSettingsRow = ((LinearLayout) hasViews.internalFindViewById(R.id.notifications));
        storageRow = ((LinearLayout) hasViews.internalFindViewById(R.id.navigationMapStorage));
        storageLabel = ((TextView) hasViews.internalFindViewById(R.id.navigationMapStorageLabel));
        storageValue = ((TextView) hasViews.internalFindViewById(R.id.navigationMapStorageValue));
        mapThemeValue = ((TextView) hasViews.internalFindViewById(R.id.navigationMapThemeValue));
        perspectiveValue = ((TextView) hasViews.internalFindViewById(R.id.navigationMapPerspectiveValue));
        trafficSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.navigationRotationLock));
        navigationSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.navigationAutoSkip));
        avoidHighwaysSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.navigationAutoPause));
        // The mismatch continues here: avoidFerriesSwitch holds navigationRealisticView,
        // navigationEnabledSwitch holds navigationVoice, speedAlertSwitch holds
        // navigationAlertSpeeding, tollAlertSwitch holds navigationSafetySpots, and alertsRow
        // holds navigationAudioVolume.
        avoidFerriesSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.navigationRealisticView));
        navigationEnabledSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.navigationVoice));
        voiceRow = ((LinearLayout) hasViews.internalFindViewById(R.id.navigationVoiceOverride));
        voiceTitleText = ((TextView) hasViews.internalFindViewById(R.id.navigationVoiceOverrideTitle));
        voiceValueText = ((TextView) hasViews.internalFindViewById(R.id.navigationVoiceOverrideValue));
        voiceDownloadRow = ((LinearLayout) hasViews.internalFindViewById(R.id.navigationVoiceStatus));
        downloadStatusText = ((TextView) hasViews.internalFindViewById(R.id.navigationVoiceStatusValue));
        speedAlertSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.navigationAlertSpeeding));
        tollAlertSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.navigationSafetySpots));
        alertsRow = ((LinearLayout) hasViews.internalFindViewById(R.id.navigationAudioVolume));
        audioLevelValue = ((TextView) hasViews.internalFindViewById(R.id.navigationAudioVolumeValue));
        trackShareValue = ((TextView) hasViews.internalFindViewById(R.id.shareCompletedTracksValue));
        trackingSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.viewCompletedTracks));
        backgroundLocationSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.viewBackgroundTracking));
        versionText = ((TextView) hasViews.internalFindViewById(R.id.versionValue));
        subscriptionText = ((TextView) hasViews.internalFindViewById(R.id.status));
        View view_settingDistanceUnit = hasViews.internalFindViewById(R.id.distanceUnit);
        View view_settingShareCompletedTracks = hasViews.internalFindViewById(R.id.shareCompletedTracks);
        View view_settingNavigationMapTheme = hasViews.internalFindViewById(R.id.navigationMapTheme);
        View view_settingNavigationMapPerspective = hasViews.internalFindViewById(R.id.navigationMapPerspective);
        View view_version = hasViews.internalFindViewById(R.id.version);
        View view_logout = hasViews.internalFindViewById(R.id.logout);
        // Each handler is attached only when its row was found, so a layout without that row skips
        // the listener instead of throwing.
        if (view_settingDistanceUnit!= null) {
            view_settingDistanceUnit.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showDistanceUnitDialog();
                }

            }
            );
        }
        if (view_settingShareCompletedTracks!= null) {
            view_settingShareCompletedTracks.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showShareTracksDialog();
                }

            }
            );
        }
        // Taps on the whole storage row open the storage dialog, not just taps on its label or
        // value text.
        if (storageRow!= null) {
            storageRow.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showStorageDialog();
                }

            }
            );
        }
        if (view_settingNavigationMapTheme!= null) {
            view_settingNavigationMapTheme.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showThemeDialog();
                }

            }
            );
        }
        if (view_settingNavigationMapPerspective!= null) {
            view_settingNavigationMapPerspective.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showPerspectiveDialog();
                }

            }
            );
        }
        if (voiceRow!= null) {
            voiceRow.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showVoiceDialog();
                }

            }
            );
        }
        // alertsRow is the audio-volume row, so its tap opens the audio level dialog.
        if (alertsRow!= null) {
            alertsRow.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showAudioLevelDialog();
                }

            }
            );
        }
        if (notificationSettingsRow!= null) {
            notificationSettingsRow.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openNotificationSettings();
                }

            }
            );
        }
        if (view_version!= null) {
            view_version.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showVersionToast();
                }

            }
            );
        }
        if (view_logout!= null) {
            view_logout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showLogoutDialog();
                }

            }
            );
        }
        // These run only after all views and listeners above are set, in this order. Moving them
        // above the lookups would leave them with null fields.
        setupToolbar();
        showStorageChoiceIfNeeded();
        initMapEngineThenDownload();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    /**
     * Re-reading on a replaced intent updates hasStorage only if the new intent carries
     * intentChangeMapStorage. Otherwise the old value stays.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        readIntentExtras();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    /**
     * Builds an intent for this subclass, so the launched screen gets the dependency and view
     * setup done here.
     */
    public static SettingsActivity_ .SettingsActivityBuilder intent(Context context) {
        return new SettingsActivity_ .SettingsActivityBuilder(context);
    }

    /**
     * Backs the HasViews lookups used by onViewChanged. The caller's cast fixes the view type.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * A missing bundle or key leaves hasStorage untouched, at false unless set earlier, rather
     * than forcing a value.
     */
    private void readIntentExtras() {
        Bundle innerExtras_ = getIntent().getExtras();
        if (innerExtras_!= null) {
            if (innerExtras_.containsKey("intentChangeMapStorage")) {
                hasStorage = innerExtras_.getBoolean("intentChangeMapStorage");
            }
        }
    }

    @Override
    void downloadVoiceCatalog() {
        // The call returns immediately and the catalog download runs on a background thread. The
        // superclass body therefore cannot touch views directly and must use a main-thread method
        // such as refreshUi.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SettingsActivity_ .super.downloadVoiceCatalog();
                } catch (Throwable e) {
                    // A Throwable from the background body has no caller to reach, so it is passed
                    // to the default uncaught exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Collects extras into the intent through ActivityIntentBuilder. The only extra it can set
     * here is the storage flag.
     */
    public static class SettingsActivityBuilder
        extends ActivityIntentBuilder<SettingsActivityBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public SettingsActivityBuilder(Context context) {
            super(context, SettingsActivity_ .class);
        }

        /**
         * Picks the launcher in priority order: support fragment, then platform fragment, then an
         * Activity context. Any other context falls back to startActivity without a request code,
         * so no result returns.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Writes intentChangeMapStorage, the key readIntentExtras copies into hasStorage. For
         * example, changeMapStorage(true) makes the new screen start with hasStorage set to true.
         */
        public SettingsActivity_ .SettingsActivityBuilder changeMapStorage(boolean value) {
            return super.extra("intentChangeMapStorage", value);
        }

    }

    /**
     * packages is declared final so the anonymous task below may capture it. The list is handed
     * over by reference and read later on the background thread.
     */
    @Override
    void onCatalogLoaded(final List<VoicePackage> packages) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // The qualified super call runs the superclass handler. Calling
                    // onCatalogLoaded here would re-enter this override and queue another task.
                    SettingsActivity_ .super.onCatalogLoaded(packages);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Posted to the main thread rather than run inline, so the background catalog code can request
     * a UI refresh safely, and the call returns before the refresh happens.
     */
    @Override
    void refreshUi() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SettingsActivity_ .super.refreshUi();
            }

        }
        , 0L);
    }

}
