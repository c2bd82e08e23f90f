/*
 * Main history screen. After views are bound, it puts the track list fragment into the main frame
 * and installs the toolbar with an up arrow and the history title. Its options menu adds a
 * free-drive action, which asks for a transport mode in a dialog and then starts navigation with a
 * free-ride method built from that mode, logging an analytics event. Up and home items go back.
 */
package com.evtevan.navigation;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evtevan.navigation.eventdiff.TrackListFragmentImpl;
import com.evtevan.navigation.ian.NavigationActivity_;
import com.evtevan.navigation.ian.controllers.navigation.FreeRideNavigationMethod;
import com.evtevan.navigation.ian.dialog.NavigationChoicesView;
import com.evtevan.navigation.ian.dialog.TransportModeView;
import com.evtevan.navigation.util.Analytics;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.main_screen)
public class MainActivity extends AppCompatActivity  {

    @ViewById
    Toolbar toolbar;

    @Bean
    Analytics analytics;

    /**
     * Runs after view binding. When the activity is recreated, the fragment manager has already
     * restored the fragment in mainFrame, so the early return keeps a second list from being
     * stacked on top.
     */
    @AfterViews
    void showHistoryFragment() {
        if (getSupportFragmentManager().findFragmentById(R.id.mainFrame) != null) {
            return;
        }
        TrackListFragmentImpl f = new TrackListFragmentImpl();
        getSupportFragmentManager().beginTransaction().add(R.id.mainFrame, f).commit();
    }

    @AfterViews
    void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.history);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.freedrive, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All three home ids are treated as the same up action and close the screen through back
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.home:
            case R.id.homeAsUp:
                super.onBackPressed();
                return true;
            case R.id.freeDrive: {
                // The view is final so the button listener can read the mode selected at the
                // moment Start is pressed, not when the dialog opened.
                final TransportModeView view = NavigationChoicesView.create(this);
                view.setExplanation(getString(R.string.explanation_track_mode));
                new AlertDialog.Builder(this)
                        .setTitle(R.string.start_tracking)
                        .setView(view)
                        .setPositiveButton(R.string.start_verb, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // The method is titled with the free-drive string and carries the
                                // chosen transport mode.
                                FreeRideNavigationMethod method = new FreeRideNavigationMethod(getString(R.string.freeDrive), view.getMode());
                                NavigationActivity_.createBuilder(MainActivity.this).withMethod(method).start();
                                analytics.logEvent("shortcutFreeDrive");
                                d.dismiss();
                            }
                        })
                        .show();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
