/*
 * Debug settings screen. Once views are bound, it shows three switches backed by settings
 * preferences, and each switch writes its new state straight back when toggled. It also shows a
 * line with the number of session logs not yet uploaded and the time the upload service last
 * finished. Each time the screen stops, the upload job service is started.
 */
package com.evtevan.navigation;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.evtevan.navigation.api.RouteApi;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.upload.JobService;
import com.evtevan.navigation.util.RouteDatabase;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.rest.spring.annotations.RestService;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

@EActivity(R.layout.settings2_screen)
public class SettingsActivity2 extends AppCompatActivity {

    @Bean
    SettingsPreferences settings;

    @Bean
    RouteDatabase logManager;

    @ViewById
    SwitchCompat debugSwitch, traceSwitch, autoUploadSwitch;

    @ViewById
    Toolbar toolbar;

    @ViewById
    TextView statusText, logStatusText, infoText;

    @RestService
    RouteApi apiClient;

    @AfterViews
    void setupDebugSettings() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Debug");

        // here log switch
        debugSwitch.setChecked(settings.getHereLoggingEnabled().get());
        // The listener is attached after setChecked, so showing the stored value does not write it
        // back again.
        debugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.getHereLoggingEnabled().put(isChecked);
            }
        });

        // trace switch
        traceSwitch.setChecked(settings.getHereLoggingExpensiveUploads().get());
        traceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.getHereLoggingExpensiveUploads().put(isChecked);
            }
        });

        // log upload status
        List sessions = logManager.getUnuploadedSessionLogs();
        String lastService = "-";
        // The stored value is a millisecond timestamp kept as text. When it is null or empty, the
        // text shows "-".
        if (settings.getLastUploadServiceDone().get() != null && !settings.getLastUploadServiceDone().get().equals("")) {
            // Medium style for both the date and the time parts, in the default locale.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            lastService = dateFormat.format(new Date(Long.parseLong(settings.getLastUploadServiceDone().get())));
        }
        // The two facts go into one text view, separated by a line break.
        logStatusText.setText("Logs not uploaded: " + sessions.size() + "\nLast service finish: " + lastService);

        autoUploadSwitch.setChecked(settings.getQueueDebug().get());
        autoUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.getQueueDebug().put(isChecked);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.home:
            case R.id.homeAsUp:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset to empty text every time the screen resumes.
        statusText.setText("");

    }

    @Override
    protected void onStop() {
        // Started on every stop, including when the user leaves with back, and before the
        // superclass call.
        startService(new Intent(this, JobService.class));
        super.onStop();
    }
}
