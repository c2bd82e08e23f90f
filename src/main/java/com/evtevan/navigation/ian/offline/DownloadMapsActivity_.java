/*
 * Extends MapDownloadActivity with the wiring that the AndroidAnnotations library expects, plus a
 * builder for launching it. onCreate swaps in this activity's view-change notifier and runs init_,
 * which creates the settings, offline preferences and connectivity helper and registers the
 * activity as a listener. It then calls the superclass onCreate, restores the previous notifier
 * and sets the layout. Setting the layout fires onViewChanged, which binds the toolbar, loader and
 * list and then requests permissions and sets up the views. showLocationRequiredDialog is moved
 * onto the UI thread.
 */
package com.evtevan.navigation.ian.offline;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevan.navigation.R;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.util.ConnectivityHelper;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DownloadMapsActivity_
    extends MapDownloadActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ goes to whatever notifier is current. Swapping in this
        // activity's own notifier first makes the registration land here, and restoring it
        // afterwards keeps later registrations away.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the injected fields are already set when the superclass
        // code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the restore; the override below then notifies this activity's notifier,
        // which drives onViewChanged.
        setContentView(R.layout.activity_offline_download);
    }

    private void init_(Bundle savedInstanceState) {
        settings = new SettingsPreferences(this);
        prefs = new OfflinePreferences(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionChecker = ConnectivityHelper.getInstance(this);
    }

    public static DownloadMapsActivity_.DownloadMapsActivityBuilder builder(Context context) {
        return new DownloadMapsActivity_.DownloadMapsActivityBuilder(context);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after super means the views exist when they are looked up. All three overloads
        // notify, so every content-view change binds the views again and reruns setup.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a view of the wrong type fails only where the caller assigns
        // it.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // A layout without one of these ids leaves that field null rather than failing here.
        this.toolbar = ((Toolbar) finder.internalFindViewById(R.id.toolbar));
        this.loadingView = ((LinearLayout) finder.internalFindViewById(R.id.listLoader));
        this.recyclerView = ((RecyclerView) finder.internalFindViewById(R.id.listMaps));
        // Permissions are requested before setupViews, and both run again on each content-view
        // change.
        requestPermissions();
        setupViews();
    }

    @Override
    void showLocationRequiredDialog() {
        // Hands the dialog to UiThreadExecutor with no delay, so the call returns at once,
        // possibly before the dialog is shown.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Calls the superclass directly; calling this override again would just queue
                // another task.
                DownloadMapsActivity_.super.showLocationRequiredDialog();
            }
        }, 0);
    }

    public static class DownloadMapsActivityBuilder
        extends ActivityIntentBuilder<DownloadMapsActivity_.DownloadMapsActivityBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public DownloadMapsActivityBuilder(Context context) {
            super(context, DownloadMapsActivity_.class);
        }

        /**
         * Picks the launcher in order: support fragment, framework fragment, activity context, and
         * finally a plain start on any other context.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                // This path passes no launch options, unlike the other two result-returning paths.
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-activity context cannot receive results, so requestCode is dropped
                        // here.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
