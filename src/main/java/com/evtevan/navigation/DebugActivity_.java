/*
 * Wires SettingsActivity2's fields in a fixed order. onCreate makes this activity's notifier
 * current, registers itself and creates the beans, runs the superclass's onCreate, puts the
 * previous notifier back, and only then sets the layout. Setting content tells the notifier, which
 * calls onViewChanged to look up each view and start the setup. DebugActivityBuilder starts this
 * class by intent.
 */
package com.evtevan.navigation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.evtevan.navigation.api.RouteApiClient;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The debug screen SettingsActivity opens on a long press of the subscription row: assigns
 * SettingsActivity2's beans, binds settings2_screen and then runs setupDebugSettings.
 */
public final class DebugActivity_
    extends SettingsActivity2
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current, so this swap must
        // wrap initDependencies; the previous notifier is kept and restored right after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        initDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate, so view lookup and setupDebugSettings run only
        // once the superclass has finished creating.
        setContentView(R.layout.settings2_screen);
    }

    private void initDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // These are set before super.onCreate, so code the superclass runs during onCreate already
        // has them.
        settings = new SettingsPreferences(this);
        logManager = SharedRouteDatabase.getInstance(this);
        apiClient = new RouteApiClient(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the layout's view type at that id: a different type throws
        // ClassCastException, and an id missing from the layout leaves the field null.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        debugSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.debugSwitch));
        traceSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.traceSwitch));
        autoUploadSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.autoUploadSwitch));
        statusText = ((TextView) hasViews.internalFindViewById(R.id.statusText));
        logStatusText = ((TextView) hasViews.internalFindViewById(R.id.logStatusText));
        infoText = ((TextView) hasViews.internalFindViewById(R.id.infoText));
        setupDebugSettings();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies after the superclass call, so each call looks up the views in
        // the new content and runs setupDebugSettings again.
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

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public static DebugActivity_.DebugActivityBuilder createBuilder(Context context) {
        return new DebugActivity_.DebugActivityBuilder(context);
    }

    public static class DebugActivityBuilder
        extends ActivityIntentBuilder<DebugActivityBuilder>
    {

        public DebugActivityBuilder(Context context) {
            super(context, DebugActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // With an Activity context, the request code and options go with the start so a result
            // can come back. Otherwise startActivity is used, the request code is dropped and no
            // result returns.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

    }

}
