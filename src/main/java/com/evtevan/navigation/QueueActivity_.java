/*
 * Wires QueueActivity's fields. onCreate makes this activity's notifier current, registers itself,
 * and creates the local store and three preference objects. It then runs the superclass's
 * onCreate, restores the previous notifier and sets queue_screen. onViewChanged binds five views
 * and calls the toolbar, list and pull-to-refresh setup in that order. QueueActivityBuilder starts
 * this class by intent.
 */
package com.evtevan.navigation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evtevan.navigation.ian.SessionPreferences;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.TrackSessionPreferences;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class QueueActivity_
    extends QueueActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current, so this swap must
        // wrap initDependencies; the previous one is kept to be put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        initDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, which binds the views and sets up the screen.
        setContentView(R.layout.queue_screen);
    }

    private void initDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Assigned before super.onCreate, so the superclass's onCreate and the later setup methods
        // find them set. The store comes from SharedRouteDatabase.getInstance, while each
        // preference object is created new for this activity.
        localStore = SharedRouteDatabase.getInstance(this);
        uploadSettings = new SessionPreferences(this);
        connectionState = new TrackSessionPreferences(this);
        appSettings = new SettingsPreferences(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the layout's view type at that id: a different type throws
        // ClassCastException, and an id missing from queue_screen leaves the field null.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        swipeRefresh = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipeRefresh));
        listView = ((ListView) hasViews.internalFindViewById(R.id.list));
        emptyView = ((LinearLayout) hasViews.internalFindViewById(R.id.empty));
        lastSyncText = ((TextView) hasViews.internalFindViewById(R.id.lastSync));
        // The list needs every view bound: reloadQueue writes to the spinner and the empty view.
        setupToolbar();
        setupList();
        setupPullToRefresh();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload notifies after setting content, so every call rebinds all five views and
        // runs the three setup methods again.
        super.setContentView(layoutResID);
        onViewChangedNotifier.notifyViewChanged(this);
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
     * Entry point for starting this screen; the returned builder's intent targets QueueActivity_.
     */
    public static QueueActivity_ .QueueActivityBuilder intent(Context context) {
        return new QueueActivity_ .QueueActivityBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Backs the lookups in onViewChanged. It returns null for an id not in the current
        // content, typed to whatever the caller assigns.
        return findViewById(id);
    }

    public static class QueueActivityBuilder
        extends ActivityIntentBuilder<QueueActivityBuilder>
    {

        public QueueActivityBuilder(Context context) {
            super(context, QueueActivity_ .class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A non-Activity context uses startActivity, so no result returns.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

    }

}
