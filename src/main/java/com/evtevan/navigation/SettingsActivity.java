/*
 * Builds the settings screen. refreshUi reads stored preferences into switches and text rows, and
 * its listeners write each change straight back to SettingsPreferences. Dialog methods let the
 * user pick enum-indexed values, a storage directory or a voice package. Voice downloads run in
 * VoiceCatalogService, whose local broadcasts are received only between onResume and onPause and
 * feed updateDownloadStatus; that method records the stage in shared fields, rewrites the status
 * text and reloads the voice catalog when a run ends. onCatalogLoaded sorts the catalog into
 * voicePackages, which refreshVoiceRow and showVoiceDialog read, and changes that need a fresh
 * process go through restartApp.
 */
package com.evtevan.navigation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.guidance.VoiceCatalog;
import com.here.android.mpa.guidance.VoicePackage;
import com.here.android.mpa.service.MapService;
import com.evtevan.navigation.application.EvteVanApplication;
import com.evtevan.navigation.ian.VoiceCatalogService;
import com.evtevan.navigation.ian.VoiceCatalogService_;
import com.evtevan.navigation.ian.offline.OfflinePreferences;
import com.evtevan.navigation.onboarding.OnboardingActivity_;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.settings.AudioLevel;
import com.evtevan.navigation.settings.DistanceUnit;
import com.evtevan.navigation.settings.MapTheme;
import com.evtevan.navigation.settings.SharingVisibility;
import com.evtevan.navigation.util.FileSizeFormatter;
import com.evtevan.navigation.util.GlyphSupport;
import com.evtevan.navigation.util.TextNormalizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SettingsActivity extends AppCompatActivity {

    LinearLayout storageRow, alertsRow, voiceRow, notificationSettingsRow, voiceDownloadRow;

    TextView storageValue, storageLabel, subscriptionText, versionText, perspectiveValue, mapThemeValue, trackShareValue,
            audioLevelValue, distanceUnitValue, voiceTitleText, voiceValueText, downloadStatusText;

    SwitchCompat offlineSwitch, navigationSwitch, trafficSwitch, avoidFerriesSwitch, avoidHighwaysSwitch, trackingSwitch,
            backgroundLocationSwitch, speedAlertSwitch, tollAlertSwitch, autoRerouteSwitch, navigationEnabledSwitch;

    Toolbar toolbar;

    SettingsPreferences settings;

    UserPreferences subscription;

    OfflinePreferences offlineDownloads;

    AlarmManager alarmManager;

    /**
     * Last result passed to the catalog download callback. It is null until a download has
     * finished, and the long press on the voice download row shows it as it is.
     */
    private VoiceCatalog.Error catalogError = null;
    /**
     * Last stage reported by VoiceCatalogService broadcasts. Null means no stage has been seen
     * since onResume, and refreshVoiceRow treats null and QUIT alike as idle, which enables the
     * voice picker.
     */
    private VoiceCatalogService.VoiceServiceStage downloadState = null;
    /**
     * Extra value of the last stage: the percentage for PROGRESS, the exit code for QUIT and 0 for
     * START. refreshUi replays it through updateDownloadStatus.
     */
    private int downloadData = 0;
    /**
     * Success flag of the last broadcast. It starts true and, with the two fields above, lets
     * refreshUi redraw the status without a new broadcast.
     */
    private boolean downloadSuccess = true;

    /**
     * Catalog as sorted by onCatalogLoaded. showVoiceDialog lists it one position below the Auto
     * entry, and while it is empty the voice row stays hidden.
     */
    private List<VoicePackage> voicePackages = new ArrayList<>();

    /**
     * Voice shown on the voice row, where null shows the Auto label. It is set from the stored
     * package id when the catalog loads and from the dialog when the user picks a different voice.
     */
    private VoicePackage selectedVoice = null;

    boolean hasStorage;
    /**
     * Result of getExternalFilesDirs. Entry 0 is the primary storage, and any entry may be null
     * when its volume is unavailable; the storage row and picker only offer a choice when there is
     * more than one entry.
     */
    File[] storageDirs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation, so a volume mounted later appears only after the activity is
        // created again.
        storageDirs = androidx.core.content.ContextCompat.getExternalFilesDirs(this, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All three ids route to onBackPressed, so the toolbar up arrow acts like the back key;
        // any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.home:
            case android.R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removes the three receivers added in onResume. Download broadcasts are therefore handled
        // only while the screen is in the foreground, and stages sent during a pause are lost.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(this.startReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(this.progressReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(this.quitReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        androidx.localbroadcastmanager.content.LocalBroadcastManager manager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        // Forgets the remembered stage, because broadcasts during the pause were missed. With
        // null, updateDownloadStatus falls back to the installed or not-installed text, based on
        // the stored package id.
        downloadState = null;

        // The action strings must match what VoiceCatalogService sends: voiceStart, voiceProgress
        // and voiceQuit map to the START, PROGRESS and QUIT stages in the receivers below.
        manager.registerReceiver(this.startReceiver, new IntentFilter("voiceStart"));
        manager.registerReceiver(this.progressReceiver, new IntentFilter("voiceProgress"));
        manager.registerReceiver(this.quitReceiver, new IntentFilter("voiceQuit"));

        // Runs after registration, so the redraw, including the replayed download status, starts
        // from the reset stage.
        refreshUi();
    }

    private BroadcastReceiver startReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // START passes 0 and true, and updateDownloadStatus reads neither of them for this
            // stage.
            updateDownloadStatus(VoiceCatalogService.VoiceServiceStage.START, 0, true);
        }
    };

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The int extra progress is treated as a percentage; 100 makes updateDownloadStatus
            // show installing instead of a download percentage.
            int progress = intent.getExtras().getInt("progress");
            updateDownloadStatus(VoiceCatalogService.VoiceServiceStage.PROGRESS, progress, true);
        }
    };

    private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With these defaults, a quit broadcast that has no extras is shown as a failed run
            // with code -1.
            int code = -1;
            boolean success = false;

            Bundle extras = intent.getExtras();
            if (extras != null) {
                code = intent.getExtras().getInt("code", -1);
                success = intent.getExtras().getBoolean("success", false);
            }

            updateDownloadStatus(VoiceCatalogService.VoiceServiceStage.QUIT, code, success);
        }
    };

    /**
     * Builds the two-line label used on the voice row and in the voice dialog. The first line is
     * the localized language name, followed by space-separated glyph strings chosen by the
     * lower-cased getMarcCode; each glyph is added only when GlyphSupport.hasGlyph accepts it. The
     * second line is the TTS label, or for recorded packages the recorded label plus a gender.
     * Example: a recorded package whose gender is not MALE gives the language, a newline, the
     * recorded label, a comma and the female label.
     */
    private String voiceLabel(VoicePackage vp) {
        StringBuilder label = new StringBuilder();
        label.append(vp.getLocalizedLanguage());

        // Country flags for the voice's language, only where the device can render them
        switch (vp.getMarcCode().toLowerCase()) {
            case "010":
                // Skipped when the language name starts with Surfer, so a package under this code
                // can end up with no glyph.
                if (!vp.getLocalizedLanguage().startsWith("Surfer") && GlyphSupport.hasGlyph("\ud83c\uddfa\ud83c\uddf8")) {
                    label.append(" ").append("\ud83c\uddfa\ud83c\uddf8");
                }
                break;
            case "051":
                if (GlyphSupport.hasGlyph("\ud83c\udde8\ud83c\udde6")) {
                    label.append(" ").append("\ud83c\udde8\ud83c\udde6");
                }
                break;
            case "076":
            case "por":
                // Under these two codes the glyph depends on the text in the language name: one
                // glyph for names containing (Bra, another for (Por, and none otherwise.
                if (vp.getLocalizedLanguage().contains("(Bra")) {
                    if (GlyphSupport.hasGlyph("\ud83c\udde7\ud83c\uddf7")) {
                        label.append(" ").append("\ud83c\udde7\ud83c\uddf7");
                    }
                } else if (vp.getLocalizedLanguage().contains("(Por") && GlyphSupport.hasGlyph("\ud83c\uddf5\ud83c\uddf9")) {
                    label.append(" ").append("\ud83c\uddf5\ud83c\uddf9");
                }
                break;
            case "083":
                if (vp.getLocalizedLanguage().contains("(México)") && GlyphSupport.hasGlyph("\ud83c\uddf2\ud83c\uddfd")) {
                    label.append(" ").append("\ud83c\uddf2\ud83c\uddfd");
                }
                break;
            case "326":
                if (GlyphSupport.hasGlyph("\ud83c\uddf2\ud83c\uddfe")) {
                    label.append(" ").append("\ud83c\uddf2\ud83c\uddfe");
                }
                break;
            case "afr":
                if (GlyphSupport.hasGlyph("\ud83c\uddff\ud83c\udde6")) {
                    label.append(" ").append("\ud83c\uddff\ud83c\udde6");
                }
                break;
            case "bul":
                if (GlyphSupport.hasGlyph("\ud83c\udde7\ud83c\uddec")) {
                    label.append(" ").append("\ud83c\udde7\ud83c\uddec");
                }
                break;
            case "chi":
                if (GlyphSupport.hasGlyph("\ud83c\udde8\ud83c\uddf3")) {
                    label.append(" ").append("\ud83c\udde8\ud83c\uddf3");
                }
                break;
            case "cht":
                // Under this code, the (台灣) suffix selects a single glyph. Any other name gets up
                // to three glyph strings in the order written, each added only if it can be
                // rendered.
                if (vp.getLocalizedLanguage().endsWith("(台灣)") && GlyphSupport.hasGlyph("\ud83c\uddf9\ud83c\uddfc")) {
                    label.append(" ").append("\ud83c\uddf9\ud83c\uddfc");
                }
                if (!vp.getLocalizedLanguage().endsWith("(台灣)") && GlyphSupport.hasGlyph("\ud83c\udde8\ud83c\uddf3")) {
                    label.append(" ").append("\ud83c\udde8\ud83c\uddf3");
                }
                if (!vp.getLocalizedLanguage().endsWith("(台灣)") && GlyphSupport.hasGlyph("\ud83c\udded\ud83c\uddf0")) {
                    label.append(" ").append("\ud83c\udded\ud83c\uddf0");
                }
                if (!vp.getLocalizedLanguage().endsWith("(台灣)") && GlyphSupport.hasGlyph("\ud83c\uddf2\ud83c\uddf4")) {
                    label.append(" ").append("\ud83c\uddf2\ud83c\uddf4");
                }
                break;
            case "cze":
                if (GlyphSupport.hasGlyph("\ud83c\udde8\ud83c\uddff")) {
                    label.append(" ").append("\ud83c\udde8\ud83c\uddff");
                }
                break;
            case "dan":
                if (GlyphSupport.hasGlyph("\ud83c\udde9\ud83c\uddf0")) {
                    label.append(" ").append("\ud83c\udde9\ud83c\uddf0");
                }
                break;
            case "dut":
                if (GlyphSupport.hasGlyph("\ud83c\uddf3\ud83c\uddf1")) {
                    label.append(" ").append("\ud83c\uddf3\ud83c\uddf1");
                }
                break;
            case "eng":
                // Names ending in (US) get no glyph under this code.
                if (!vp.getLocalizedLanguage().endsWith("(US)") && GlyphSupport.hasGlyph("\ud83c\uddec\ud83c\udde7")) {
                    label.append(" ").append("\ud83c\uddec\ud83c\udde7");
                }
                break;
            case "est":
                if (GlyphSupport.hasGlyph("\ud83c\uddea\ud83c\uddea")) {
                    label.append(" ").append("\ud83c\uddea\ud83c\uddea");
                }
                break;
            case "fin":
                if (GlyphSupport.hasGlyph("\ud83c\uddeb\ud83c\uddee")) {
                    label.append(" ").append("\ud83c\uddeb\ud83c\uddee");
                }
                break;
            case "fre":
                if (GlyphSupport.hasGlyph("\ud83c\uddeb\ud83c\uddf7")) {
                    label.append(" ").append("\ud83c\uddeb\ud83c\uddf7");
                }
                break;
            case "ger":
                // Up to three glyphs are appended, each checked on its own, so a device that
                // cannot render one still shows the others.
                if (GlyphSupport.hasGlyph("\ud83c\udde9\ud83c\uddea")) {
                    label.append(" ").append("\ud83c\udde9\ud83c\uddea");
                }
                if (GlyphSupport.hasGlyph("\ud83c\udde6\ud83c\uddf9")) {
                    label.append(" ").append("\ud83c\udde6\ud83c\uddf9");
                }
                if (GlyphSupport.hasGlyph("\ud83c\udde8\ud83c\udded")) {
                    label.append(" ").append("\ud83c\udde8\ud83c\udded");
                }
                break;
            case "gre":
                if (GlyphSupport.hasGlyph("\ud83c\uddec\ud83c\uddf7")) {
                    label.append(" ").append("\ud83c\uddec\ud83c\uddf7");
                }
                break;
            case "hin":
                if (GlyphSupport.hasGlyph("\ud83c\uddee\ud83c\uddf3")) {
                    label.append(" ").append("\ud83c\uddee\ud83c\uddf3");
                }
                break;
            case "hun":
                if (GlyphSupport.hasGlyph("\ud83c\udded\ud83c\uddfa")) {
                    label.append(" ").append("\ud83c\udded\ud83c\uddfa");
                }
                break;
            case "ice":
                if (GlyphSupport.hasGlyph("\ud83c\uddee\ud83c\uddf8")) {
                    label.append(" ").append("\ud83c\uddee\ud83c\uddf8");
                }
                break;
            case "ind":
                if (GlyphSupport.hasGlyph("\ud83c\uddee\ud83c\udde9")) {
                    label.append(" ").append("\ud83c\uddee\ud83c\udde9");
                }
                break;
            case "ita":
                if (GlyphSupport.hasGlyph("\ud83c\uddee\ud83c\uddf9")) {
                    label.append(" ").append("\ud83c\uddee\ud83c\uddf9");
                }
                break;
            case "jpn":
                if (GlyphSupport.hasGlyph("\ud83c\uddef\ud83c\uddf5")) {
                    label.append(" ").append("\ud83c\uddef\ud83c\uddf5");
                }
                break;
            case "kor":
                // Only names ending in (남한) get a glyph; other names under this code get none.
                if (vp.getLocalizedLanguage().endsWith("(남한)") && GlyphSupport.hasGlyph("\ud83c\uddf0\ud83c\uddf7")) {
                    label.append(" ").append("\ud83c\uddf0\ud83c\uddf7");
                }
                break;
            case "lav":
                if (GlyphSupport.hasGlyph("\ud83c\uddf1\ud83c\uddfb")) {
                    label.append(" ").append("\ud83c\uddf1\ud83c\uddfb");
                }
                break;
            case "lit":
                if (GlyphSupport.hasGlyph("\ud83c\uddf1\ud83c\uddf9")) {
                    label.append(" ").append("\ud83c\uddf1\ud83c\uddf9");
                }
                break;
            case "nor":
                if (GlyphSupport.hasGlyph("\ud83c\uddf3\ud83c\uddf4")) {
                    label.append(" ").append("\ud83c\uddf3\ud83c\uddf4");
                }
                break;
            case "per":
                if (GlyphSupport.hasGlyph("\ud83c\uddee\ud83c\uddf7")) {
                    label.append(" ").append("\ud83c\uddee\ud83c\uddf7");
                }
                if (GlyphSupport.hasGlyph("\ud83c\udde6\ud83c\uddeb")) {
                    label.append(" ").append("\ud83c\udde6\ud83c\uddeb");
                }
                break;
            case "pol":
                if (GlyphSupport.hasGlyph("\ud83c\uddf5\ud83c\uddf1")) {
                    label.append(" ").append("\ud83c\uddf5\ud83c\uddf1");
                }
                break;
            case "rum":
                if (GlyphSupport.hasGlyph("\ud83c\uddf7\ud83c\uddf4")) {
                    label.append(" ").append("\ud83c\uddf7\ud83c\uddf4");
                }
                break;
            case "rus":
                if (GlyphSupport.hasGlyph("\ud83c\uddf7\ud83c\uddfa")) {
                    label.append(" ").append("\ud83c\uddf7\ud83c\uddfa");
                }
                break;
            case "scr":
                // This check needs the whole language name to match exactly, unlike the prefix and
                // suffix checks in other cases.
                if (vp.getLocalizedLanguage().equals("Hrvatski") && GlyphSupport.hasGlyph("\ud83c\udded\ud83c\uddf7")) {
                    label.append(" ").append("\ud83c\udded\ud83c\uddf7");
                }
                break;
            case "slo":
                if (GlyphSupport.hasGlyph("\ud83c\uddf8\ud83c\uddf0")) {
                    label.append(" ").append("\ud83c\uddf8\ud83c\uddf0");
                }
                break;
            case "slv":
                if (GlyphSupport.hasGlyph("\ud83c\uddf8\ud83c\uddee")) {
                    label.append(" ").append("\ud83c\uddf8\ud83c\uddee");
                }
                break;
            case "spa":
                if (GlyphSupport.hasGlyph("\ud83c\uddea\ud83c\uddf8")) {
                    label.append(" ").append("\ud83c\uddea\ud83c\uddf8");
                }
                break;
            case "srp":
                if (GlyphSupport.hasGlyph("\ud83c\uddf7\ud83c\uddf8")) {
                    label.append(" ").append("\ud83c\uddf7\ud83c\uddf8");
                }
                break;
            case "swe":
                if (GlyphSupport.hasGlyph("\ud83c\uddf8\ud83c\uddea")) {
                    label.append(" ").append("\ud83c\uddf8\ud83c\uddea");
                }
                break;
            case "tgl":
                if (GlyphSupport.hasGlyph("\ud83c\uddf5\ud83c\udded")) {
                    label.append(" ").append("\ud83c\uddf5\ud83c\udded");
                }
                break;
            case "tha":
                if (GlyphSupport.hasGlyph("\ud83c\uddf9\ud83c\udded")) {
                    label.append(" ").append("\ud83c\uddf9\ud83c\udded");
                }
                break;
            case "tur":
                if (GlyphSupport.hasGlyph("\ud83c\uddf9\ud83c\uddf7")) {
                    label.append(" ").append("\ud83c\uddf9\ud83c\uddf7");
                }
                break;
            case "ukr":
                if (GlyphSupport.hasGlyph("\ud83c\uddfa\ud83c\udde6")) {
                    label.append(" ").append("\ud83c\uddfa\ud83c\udde6");
                }
                break;
            case "urd":
                if (GlyphSupport.hasGlyph("\ud83c\uddf5\ud83c\uddf0")) {
                    label.append(" ").append("\ud83c\uddf5\ud83c\uddf0");
                }
                break;
            case "vie":
                if (GlyphSupport.hasGlyph("\ud83c\uddfb\ud83c\uddf3")) {
                    label.append(" ").append("\ud83c\uddfb\ud83c\uddf3");
                }
                break;
            default:
                break;
        }

        // The newline always splits the label into a language line and a voice-type line, even
        // when no glyph was appended.
        label.append("\n");
        // TTS packages show only the TTS label. For recorded packages, any gender other than MALE
        // gets the female label.
        if (vp.isTts()) {
            label.append(getString(R.string.navigation_audio_voice_tts));
        } else {
            label.append(getString(R.string.navigation_audio_voice_recorded))
                    .append(", ")
                    .append(getString(vp.getGender() == VoicePackage.Gender.MALE ? R.string.navigation_audio_voice_male : R.string.navigation_audio_voice_female));
        }

        return label.toString();
    }

    private void saveNavigationSetting(CompoundButton cb, boolean value) {
        // Stores the navigationSwitch state in getNavigationAutoSkipWaypoints.
        settings.getNavigationAutoSkipWaypoints().put(value);
    }

    private void refreshVoiceRow() {
        // The row is visible only when voice guidance is on and the catalog holds at least one
        // package. It is clickable only while no download is running (stage null or QUIT), and the
        // text colours below follow the same test.
        voiceRow.setVisibility(settings.getNavigationVoiceEnabled().get() && voicePackages.size() > 0 ? View.VISIBLE : View.GONE);
        voiceRow.setClickable(downloadState == null || downloadState == VoiceCatalogService.VoiceServiceStage.QUIT);

        if (downloadState == null || downloadState == VoiceCatalogService.VoiceServiceStage.QUIT) {
            voiceTitleText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));
            voiceValueText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            voiceTitleText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimaryDisabled));
            voiceValueText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimaryDisabled));
        }

        if (selectedVoice != null) {
            voiceValueText.setText(voiceLabel(selectedVoice));
        } else {
            voiceValueText.setText(R.string.navigation_audio_voice_auto);
        }
    }

    /**
     * Maps a download stage to status text, then saves the stage, data and success flag so
     * refreshUi can replay them. Null means idle, and the text then depends on whether a voice
     * package id other than -1 is stored. PROGRESS shows a percentage until data reaches 100. Any
     * stage other than START and PROGRESS is handled as the end of a run.
     */
    private void updateDownloadStatus(VoiceCatalogService.VoiceServiceStage state, int data, boolean success) {
        String statusMsg;

        if (state == null) {
            if (settings.getNavigationVoicePackageId().get() != -1) {
                statusMsg = getString(R.string.navigation_audio_status_installed);
            } else {
                statusMsg = getString(R.string.navigation_audio_status_not_installed);
            }
        } else {
            switch (state) {
                case START:
                    statusMsg = getString(R.string.navigation_audio_status_preparing);
                    break;
                case PROGRESS:
                    // Example: data 42 gives the downloading text with 42, while data 100 switches
                    // to the installing text.
                    if (data == 100) {
                        statusMsg = getString(R.string.navigation_audio_status_installing);
                    } else {
                        statusMsg = getString(R.string.navigation_audio_status_downloading, String.valueOf(data));
                    }
                    break;
                default:
                    // A run counts as successful only if a package id other than -1 is also
                    // stored. Otherwise data, the quit code, is put into the failure text, with an
                    // extra line while offline mode is on.
                    if (success && settings.getNavigationVoicePackageId().get() != -1) {
                        statusMsg = getString(R.string.navigation_audio_status_finished_installed);
                    } else {
                        statusMsg = getString(R.string.navigation_audio_status_finished_not_installed, String.valueOf(data));
                        if (settings.getOfflineMode().get()) {
                            statusMsg += "\n" + getString(R.string.ian_download_download_offlinemode);
                        }
                    }

                    // The catalog is reloaded only on the first end-of-run stage that follows a
                    // different stage. refreshUi replays the stored stage through this method, and
                    // onCatalogLoaded calls refreshUi, so without this check every catalog load
                    // would start another.
                    if (downloadState != state) {
                        initMapEngineThenDownload();
                    }

                    break;
            }
        }

        // Saved before refreshVoiceRow runs, so the row's clickable state and colour use the new
        // stage.
        downloadState = state;
        downloadData = data;
        downloadSuccess = success;
        downloadStatusText.setText(statusMsg);

        refreshVoiceRow();
    }

    void showRestartDialog() {
        // The dialog cannot be cancelled, so its only way out is OK, which restarts the app.
        new AlertDialog.Builder(this)
                .setMessage(R.string.settings_restart)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        restartApp();
                    }
                })
                .setCancelable(false)
                .show();
    }

    void showStorageChoiceIfNeeded() {
        // The storage picker opens only when hasStorage is set and there is more than one storage
        // directory to choose from.
        if (hasStorage && storageDirs != null && storageDirs.length > 1) {
            showStorageDialog();
        }
    }

    void downloadVoiceCatalog() {
        // Every callback stores its error for the long-press toast. The catalog is passed on only
        // when the download succeeded and the activity is not finishing, so a late callback does
        // not update a closing screen.
        VoiceCatalog.getInstance().downloadCatalog(new VoiceCatalog.OnDownloadDoneListener() {
            @Override
            public void onDownloadDone(VoiceCatalog.Error error) {
                catalogError = error;

                if (error == VoiceCatalog.Error.NONE && !isFinishing()) {
                    onCatalogLoaded(VoiceCatalog.getInstance().getCatalogList());
                }
            }
        });
    }

    void showDistanceUnitDialog() {
        // List positions are DistanceUnit ordinals, so the stored int is both the preselected row
        // and the index refreshUi reads. A stored value outside the enum's range would throw
        // there.
        DistanceUnit[] values = DistanceUnit.values();

        CharSequence[] strings = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = getString(values[i].getLabelRes());
        }

        new AlertDialog.Builder(this)
                .setSingleChoiceItems(strings, settings.getDistanceUnit().get(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        settings.getDistanceUnit().put(which);
                        // Redraws right after saving, so the distance row shows the new unit as
                        // soon as the dialog closes.
                        refreshUi();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .setTitle(R.string.distance_unit)
                .show();

    }

    void showLogoutDialog() {
        // Only OK logs out; the cancel button just closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.logout_confirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    void showAudioLevelDialog() {
        // Offers every AudioLevel value except the last, so this dialog never stores the last
        // ordinal. refreshUi still looks up the stored index in the full values array.
        AudioLevel[] values = AudioLevel.values();

        CharSequence[] strings = new CharSequence[values.length - 1];
        for (int i = 0; i < values.length - 1; i++) {
            strings[i] = getString(values[i].getLabelRes());
        }

        new AlertDialog.Builder(this)
                .setSingleChoiceItems(strings, settings.getNavigationAudioVolume().get(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        settings.getNavigationAudioVolume().put(which);
                        refreshUi();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .setTitle(R.string.navigation_audio_level_title)
                .show();
    }

    void showPerspectiveDialog() {
        // Row 0 is 3D and row 1 is 2D. The stored true maps to row 0, and a pick stores whether
        // row 0 was chosen.
        CharSequence[] strings = {
                getString(R.string.settings_map_perspective_3d),
                getString(R.string.settings_map_perspective_2d)
        };

        new AlertDialog.Builder(this)
                .setSingleChoiceItems(strings, settings.getMapPerspective3D().get() ? 0 : 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        settings.getMapPerspective3D().put(which == 0);
                        refreshUi();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .setTitle(R.string.settings_map_perspective_title)
                .show();
    }

    void showStorageDialog() {
        // Lists each storage directory with its free space, labelling index 0 as internal and
        // every other index as external. Free space above 1073741824 bytes (1 GiB) goes to the
        // gigabyte formatter and smaller amounts to the general one. A null directory shows the
        // gigabyte formatter's text for -1.
        CharSequence[] strings = new CharSequence[storageDirs.length];
        int selected = 0;

        for (int i = 0; i < storageDirs.length; i++) {
            String freeSpace;
            long bytes;

            if (storageDirs[i] != null) {
                bytes = FileSizeFormatter.getFreeSpace(storageDirs[i].getAbsolutePath());

                // Example: 2147483648 free bytes is above the threshold and goes to
                // formatGigabytes; 500000000 goes to formatSize.
                if (bytes > 1073741824L) {
                    freeSpace = FileSizeFormatter.formatGigabytes(bytes);
                } else {
                    freeSpace = FileSizeFormatter.formatSize(bytes, false, false);
                }

                // Preselects the row whose absolute path equals the stored location. When no row
                // matches, row 0 stays selected.
                if (storageDirs[i].getAbsolutePath().equals(settings.getNavigationStorageLocation().get())) {
                    selected = i;
                }
            } else {
                freeSpace = FileSizeFormatter.formatGigabytes(-1L);
            }

            strings[i] = getString(R.string.settings_mapstorage_item, getString(i == 0 ? R.string.ian_download_storage_internal_title : R.string.ian_download_storage_external_title), freeSpace);
        }

        new AlertDialog.Builder(this)
                .setSingleChoiceItems(strings, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        String oldLocation = settings.getNavigationStorageLocation().get();
                        File f = storageDirs[which];

                        // A pick is acted on only when its directory is not null, and not when row
                        // 0 is picked while the stored location is the empty string. Picking the
                        // path that is already stored does nothing either. A real change opens a
                        // confirmation whose title names the direction of the move.
                        if (f != null && (which != 0 || !oldLocation.equals(""))) {
                            if (!oldLocation.equals(f.getAbsolutePath())) {
                                String text = "";
                                if (which == 0) {
                                    text = getString(R.string.ian_download_storage_external_title) + " ➡ " + getString(R.string.ian_download_storage_internal_title);
                                } else {
                                    text = getString(R.string.ian_download_storage_internal_title) + " ➡ " + getString(R.string.ian_download_storage_external_title);
                                }

                                new AlertDialog.Builder(SettingsActivity.this)
                                        .setTitle(text)
                                        .setMessage(R.string.settings_mapstorage_warning)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface confirmDialog, int button) {
                                                confirmDialog.dismiss();
                                                // Both the path and the internal flag are written
                                                // before restartApp, because the process exits
                                                // shortly afterwards.
                                                settings.getNavigationStorageLocation().put(f.getAbsolutePath());
                                                settings.getNavigationStorageTypeInternal().put(which == 0);

                                                Log.i("Storage", "Set new location: " + settings.getNavigationStorageLocation().get());
                                                Log.i("Storage", "Set type internal: " + settings.getNavigationStorageTypeInternal().get());

                                                restartApp();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();
                            }
                        }

                        // Runs whether or not a change was confirmed, because the confirmation is
                        // a separate dialog answered later.
                        refreshUi();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .setTitle(R.string.settings_mapstorage_title)
                .show();
    }

    void showThemeDialog() {
        // List positions are MapTheme ordinals, as in the distance dialog. The picked ordinal is
        // stored, and refreshUi later uses it to choose the theme label.
        MapTheme[] values = MapTheme.values();

        CharSequence[] strings = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = getString(values[i].getLabelRes());
        }

        new AlertDialog.Builder(this)
                .setSingleChoiceItems(strings, settings.getMapTheme().get(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        settings.getMapTheme().put(which);
                        refreshUi();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .setTitle(R.string.settings_map_theme_title)
                .show();
    }

    void showVoiceDialog() {
        // The list is one longer than voicePackages: row 0 is Auto and row i shows package i - 1.
        // Preselection compares each id with the override package id, and Auto stays selected when
        // none matches.
        CharSequence[] strings = new CharSequence[voicePackages.size() + 1];

        int selected = 0;
        for (int i = 0; i < voicePackages.size() + 1; i++) {
            if (i == 0) {
                strings[i] = getString(R.string.navigation_audio_voice_auto);
            } else {
                VoicePackage vp = voicePackages.get(i - 1);
                strings[i] = voiceLabel(vp);

                if (vp.getId() == settings.getNavigationVoiceOverridePackage().get()) {
                    selected = i;
                }
            }
        }

        new AlertDialog.Builder(this)
                .setSingleChoiceItems(strings, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        long prev = settings.getNavigationVoiceOverridePackage().get();
                        // Auto stores -1. Example: picking row 3 stores the id of
                        // voicePackages.get(2).
                        long val = (which == 0 ? -1 : voicePackages.get(which - 1).getId());

                        settings.getNavigationVoiceOverridePackage().put(val);

                        // Only a changed id updates selectedVoice and starts VoiceCatalogService;
                        // picking the current entry again just redraws.
                        if (val != prev) {
                            selectedVoice = which == 0 ? null : voicePackages.get(which - 1);
                            VoiceCatalogService_.createBuilder(SettingsActivity.this).start();
                        }

                        refreshUi();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .setTitle(R.string.navigation_audio_voice)
                .show();
    }

    void openNotificationSettings() {
        // Does nothing below API level O. refreshUi hides the notification settings row on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // The package name is passed as a literal string rather than read from the context.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, "com.evtevan.navigation");

            startActivity(intent);
        }

    }

    void logout() {
        // Clears both preference stores and deletes the two databases. It then starts onboarding
        // with NEW_TASK and CLEAR_TASK, so this activity and the rest of the old task are removed.
        subscription.clear();
        settings.clear();

        deleteDatabase("EVTEVAN");
        deleteDatabase("JobDatabase");

        OnboardingActivity_.
                newIntentBuilder(this)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
    }

    void initMapEngineThenDownload() {
        // Does nothing while voice guidance is off. If the map engine is already initialized, the
        // catalog is fetched at once; otherwise it is fetched from the init callback, and only
        // when init reports no error.
        if (!settings.getNavigationVoiceEnabled().get()) {
            return;
        }

        if (MapEngine.isInitialized()) {
            downloadVoiceCatalog();
        } else {
            MapEngine.getInstance().init(((EvteVanApplication) getApplicationContext()).getHereContext(), new OnEngineInitListener() {
                @Override
                public void onEngineInitializationCompleted(Error error) {
                    if (error == Error.NONE) {
                        downloadVoiceCatalog();
                    }
                }
            });
        }
    }

    // Schedules the onboarding screen to start again, then ends the process
    void restartApp() {
        Intent restartIntent = new Intent(getApplicationContext(), OnboardingActivity_.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The alarm uses wall-clock time and fires one second from now. That is later than the 200
        // ms exit below, so onboarding starts as a new, cleared task after this process has ended.
        alarmManager.set(AlarmManager.RTC,
                System.currentTimeMillis() + 1000,
                PendingIntent.getActivity(getApplicationContext(), 0, restartIntent, restartIntent.getFlags() | PendingIntent.FLAG_IMMUTABLE));

        // Stops the map service before the process is ended.
        stopService(new Intent(getApplicationContext(), MapService.class));

        finish();

        // The no-argument Handler posts to the current thread's looper. It exits the process 200
        // ms later, which gives the finish request time to run first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 200);
    }

    void setupToolbar() {
        // toolbar must already be bound. getSupportActionBar returns the bar that
        // setSupportActionBar has just installed.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);
    }

    void refreshUi() {
        // Reads each preference into its control and installs fresh listeners on every call; other
        // handlers call this after saving, so labels, visibility and enabled states follow the
        // stored values. A listener from an earlier call is still attached when setChecked runs,
        // so a stored value that differs from the control fires that old listener once.
        offlineSwitch.setChecked(settings.getOfflineMode().get());
        offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.getOfflineMode().put(isChecked);
                // Offline mode is also pushed to the map engine at once, inverted: checked means
                // not online.
                MapEngine.setOnline(!isChecked);
            }
        });

        // Each stored int is an ordinal into its enum's values array; a value out of range would
        // throw here.
        distanceUnitValue.setText(getString(DistanceUnit.values()[settings.getDistanceUnit().get()].getLabelRes()));
        trackShareValue.setText(getString(SharingVisibility.values()[settings.getSharingFinishedTracks().get()].getLabelRes()));
        audioLevelValue.setText(getString(AudioLevel.values()[settings.getNavigationAudioVolume().get()].getLabelRes()));

        // The auto reroute switch reads and writes getMapTrafficEventObjects.
        autoRerouteSwitch.setChecked(settings.getMapTrafficEventObjects().get());
        autoRerouteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.getMapTrafficEventObjects().put(isChecked);
            }
        });

        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // O is the first level where openNotificationSettings does anything.
        notificationSettingsRow.setVisibility(sdkVersion >= Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);

        // When no value has been stored yet, the switch shows unchecked.
        if (settings.getViewFinishedTracks().exists()) {
            trackingSwitch.setChecked(settings.getViewFinishedTracks().get());
        } else {
            trackingSwitch.setChecked(false);
        }

        trackingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.getViewFinishedTracks().put(isChecked);
            }
        });

        // From API level Q this switch shows whether the background location permission is
        // granted; no preference is involved.
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            backgroundLocationSwitch.setVisibility(View.VISIBLE);
            BackgroundLocationGuard backgroundLocationGuard = new BackgroundLocationGuard(this);
            boolean hasBgPermission = backgroundLocationGuard.hasPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
            // The listener is cleared before setChecked, so showing the permission state does not
            // open the dialog. A later user toggle only shows the background dialog and stores
            // nothing.
            backgroundLocationSwitch.setOnCheckedChangeListener(null);
            backgroundLocationSwitch.setChecked(hasBgPermission);
            backgroundLocationSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                backgroundLocationGuard.showBackgroundDialog(R.string.alert_background_tracking_title_1, R.string.alert_background_Tracking_message_1);
            });
        }

        // The storage row appears only when getExternalFilesDirs returned more than one entry.
        storageRow.setVisibility(storageDirs.length > 1 ? View.VISIBLE : View.GONE);
        storageValue.setText(settings.getNavigationStorageTypeInternal().get() ? R.string.ian_download_storage_internal_title : R.string.ian_download_storage_external_title);

        // The storage row is enabled only when getDownloadActionType is -1. Any other value
        // disables the row and greys out its label and value.
        if (offlineDownloads.getDownloadActionType().get() == -1) {
            storageRow.setEnabled(true);
            storageLabel.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));
            storageValue.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            storageRow.setEnabled(false);
            storageLabel.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimaryDisabled));
            storageValue.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimaryDisabled));
        }

        mapThemeValue.setText(getString(MapTheme.values()[settings.getMapTheme().get()].getLabelRes()));
        perspectiveValue.setText(settings.getMapPerspective3D().get() ? R.string.settings_map_perspective_3d : R.string.settings_map_perspective_2d);

        // Each switch below reads and writes the preference named in its handler: trafficSwitch
        // uses getNavigationRotationLock, avoidHighwaysSwitch uses getNavigationPauseScreenOff and
        // avoidFerriesSwitch uses getNavigationRealisticView.
        navigationSwitch.setChecked(settings.getNavigationAutoSkipWaypoints().get());
        navigationSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            saveNavigationSetting(compoundButton, isChecked);
        });

        trafficSwitch.setChecked(settings.getNavigationRotationLock().get());
        trafficSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.getNavigationRotationLock().put(isChecked);
            }
        });

        avoidHighwaysSwitch.setChecked(settings.getNavigationPauseScreenOff().get());
        avoidHighwaysSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.getNavigationPauseScreenOff().put(isChecked);
            }
        });

        avoidFerriesSwitch.setChecked(settings.getNavigationRealisticView().get());
        avoidFerriesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.getNavigationRealisticView().put(isChecked);
            }
        });

        navigationEnabledSwitch.setChecked(settings.getNavigationVoiceEnabled().get());
        navigationEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling voice guidance removes the stored package id, preferred gender and
                // preferred language. The restart dialog appears only when the stored value really
                // changed.
                boolean prev = settings.getNavigationVoiceEnabled().get();

                settings.getNavigationVoiceEnabled().put(isChecked);
                settings.getNavigationVoicePackageId().remove();
                settings.getNavigationVoicePreferredGender().remove();
                settings.getNavigationVoicePreferredLanguage().remove();

                // Redraws first, so the voice rows are shown or hidden before the restart dialog
                // appears.
                refreshUi();

                if (isChecked != prev) {
                    showRestartDialog();
                }


            }
        });

        refreshVoiceRow();

        // The download row is visible only while voice guidance is on.
        voiceDownloadRow.setVisibility(settings.getNavigationVoiceEnabled().get() ? View.VISIBLE : View.GONE);
        // Replays the remembered stage so the status text survives a redraw. Because state equals
        // downloadState here, this call never starts a catalog load itself.
        updateDownloadStatus(downloadState, downloadData, downloadSuccess);
        voiceDownloadRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the row starts the voice download service again, and its broadcasts then
                // drive the status text.
                VoiceCatalogService_.createBuilder(SettingsActivity.this).start();
            }
        });

        voiceDownloadRow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press shows the last catalog error, or NULL when no catalog download has
                // completed since the activity was created.
                Toast.makeText(SettingsActivity.this, catalogError == null ? "NULL" : String.valueOf(catalogError), Toast.LENGTH_LONG).show();
                return true;
            }
        });

        speedAlertSwitch.setChecked(settings.getNavigationAlertSpeeding().get());
        speedAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The alert switches call refreshUi so the alerts row visibility below updates at
                // once.
                settings.getNavigationAlertSpeeding().put(isChecked);
                refreshUi();
            }
        });

        tollAlertSwitch.setChecked(settings.getNavigationSafetySpots().get());
        tollAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.getNavigationSafetySpots().put(isChecked);
                refreshUi();
            }
        });

        // The alerts row is hidden only when voice guidance, speeding alerts and safety spots are
        // all off.
        if (!settings.getNavigationVoiceEnabled().get() && !settings.getNavigationAlertSpeeding().get() && !settings.getNavigationSafetySpots().get()) {
            alertsRow.setVisibility(View.GONE);
        } else {
            alertsRow.setVisibility(View.VISIBLE);
        }

        // The version row is a literal string, separate from the one built in showVersionToast.
        versionText.setText("v1.6.10");

        // The ending is parsed as seconds since the epoch. That is why the current time is
        // converted to seconds here and the date shown on click is multiplied by 1000.
        long endMillis = Long.parseLong(subscription.getEnding().get());
        long nowMillis = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        // Holds the remaining time in days, as a fraction. Example: 40 days left gives ceil(40 /
        // 30) = 2 months, and 400 days gives ceil(400 / 365) = 2 years.
        double seconds = (endMillis - nowMillis) / (double) TimeUnit.DAYS.toSeconds(1);
        String duration;

        if (seconds >= 365) {
            int years = (int) Math.ceil(seconds / 365);
            duration = String.valueOf(years) + " " + getString((years == 1 ? R.string.status_unit_year : R.string.status_unit_years));
        } else if (seconds >= 30) {
            int months = (int) Math.ceil(seconds / 30);
            duration = String.valueOf(months) + " " + getString((months == 1 ? R.string.status_unit_month : R.string.status_unit_months));
        } else {
            // Under 30 days, recurring subscriptions round down and others round up, and negative
            // results are clamped to 0. Example: 2.3 days gives 2 if recurring and 3 otherwise; an
            // end date in the past shows 0 days.
            int days = subscription.getRecurring().get() ? (int) Math.floor(seconds / 1) : (int) Math.ceil(seconds / 1);
            days = Math.max(days, 0);

            duration = String.valueOf(days) + " " + getString((days == 1 ? R.string.status_unit_day : R.string.status_unit_days));
        }

        String subscriptionString = getString(R.string.status_iap);
        SpannableString s;

        // Status 1 gets two lines with the first in bold; the span covers exactly the length of
        // that first string.
        if (subscription.getStatus().get() == 1) {
            String trialString = subscriptionString + "\n" + getString(R.string.status_trial) + " " + duration;

            s = new SpannableString(trialString);
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, subscriptionString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            subscriptionText.setText(s);

        } else {

            // Any other status shows a single line: the recurring or subscription label, then the
            // duration.
            if (subscription.getRecurring().get()) {
                subscriptionString = getString(R.string.status_recurring) + " " + duration;
            } else {
                subscriptionString = getString(R.string.status_subscription) + " " + duration;
            }

            subscriptionText.setText(subscriptionString);
        }

        subscriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In status 1, a tap opens the upgrade screen. Otherwise a dialog shows the ending
                // as a medium-format date for the device locale, worded for renewal when the
                // subscription is recurring.
                if (subscription.getStatus().get() == 1) {
                    UpgradeActivity_.createBuilder(SettingsActivity.this).start();
                } else {
                    String date = DateFormat
                            .getMediumDateFormat(getApplicationContext())
                            .format(new Date(Long.parseLong(subscription.getEnding().get()) * 1000));

                    String toast;

                    if (subscription.getRecurring().get()) {
                        toast = getString(R.string.upgrade_renew, date);
                    } else {
                        toast = getString(R.string.upgrade_toast, getString(R.string.status_type_subscription), date);
                    }

                    new AlertDialog.Builder(SettingsActivity.this)
                            .setMessage(toast)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        });

        subscriptionText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press on the subscription text opens the debug screen.
                DebugActivity_.createBuilder(SettingsActivity.this).start();
                return true;
            }
        });
    }

    void showShareTracksDialog() {
        // List positions are SharingVisibility ordinals. The picked one is stored in
        // getSharingFinishedTracks, and refreshUi reads it back to choose the label.
        SharingVisibility[] values = SharingVisibility.values();

        CharSequence[] strings = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = getString(values[i].getLabelRes());
        }

        new AlertDialog.Builder(this)
                .setSingleChoiceItems(strings, settings.getSharingFinishedTracks().get(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        settings.getSharingFinishedTracks().put(which);
                        refreshUi();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .setTitle(R.string.share_completed_tracks)
                .show();

    }

    void onCatalogLoaded(final List<VoicePackage> catalog) {
        // Sorts a copy, so the list passed in keeps its order. selectedVoice becomes the first
        // package whose id equals the stored package id, and keeps its previous value when none
        // matches.
        ArrayList<VoicePackage> packages = new ArrayList<>(catalog);

        for (VoicePackage vp : catalog) {
            if (vp.getId() == settings.getNavigationVoicePackageId().get()) {
                selectedVoice = vp;
                break;
            }
        }

        // Sort order: null entries go last. Different languages are compared case-insensitively
        // with diacritics removed. Within one language, TTS comes before recorded, then female
        // before any other gender.
        Collections.sort(packages, new Comparator<VoicePackage>() {
            @Override
            public int compare(VoicePackage o1, VoicePackage o2) {
                if (o1 == null) {
                    return 1;
                }

                if (o2 == null) {
                    return -1;
                }

                if (o1.getLocalizedLanguage().equals(o2.getLocalizedLanguage())) {
                    if (o1.isTts() && !o2.isTts()) {
                        return -1;
                    } else if (o1.isTts() && !o2.isTts()) {
                        return -1;
                    } else if (!o1.isTts() && o2.isTts()) {
                        return 1;
                    }

                    // The arguments are swapped, so a female o1 against a non-female o2 gives
                    // compare(false, true) = -1 and sorts first.
                    return Boolean.compare(o2.getGender() == VoicePackage.Gender.FEMALE, o1.getGender() == VoicePackage.Gender.FEMALE);
                } else {
                    return TextNormalizer.removeDiacritics(o1.getLocalizedLanguage()).compareToIgnoreCase(TextNormalizer.removeDiacritics(o2.getLocalizedLanguage()));
                }
            }
        });

        // Refills the same list object that the dialog and the voice row read. refreshUi then
        // shows the voice row if the list is not empty.
        voicePackages.clear();
        voicePackages.addAll(packages);
        refreshUi();
    }

    void showVersionToast() {
        // Shows the version, a fixed number in parentheses and the os.arch system property.
        Toast.makeText(SettingsActivity.this, "1.6.10 (200961, " + System.getProperty("os.arch") + ")", Toast.LENGTH_SHORT).show();
    }
}
