/*
 * Wires MainActivity's fields. onCreate makes this activity's notifier current, registers itself
 * and gets the analytics bean from PermissionHelper.createAnalytics, then runs the superclass's
 * onCreate. It restores the previous notifier and only then sets main_screen, whose notification
 * calls onViewChanged. HistoryActivityBuilder starts this class by intent.
 */
package com.evtevan.navigation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.evtevan.navigation.util.PermissionHelper;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The history screen the hub starts (MainActivity): assigns the analytics bean, binds main_screen's
 * toolbar, then adds the track list and sets up the toolbar.
 */
public final class HistoryActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must wrap initDependencies, because registerOnViewChangedListener adds to
        // whichever notifier is current at that moment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        initDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.main_screen);
    }

    private void initDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Assigned before super.onCreate, so the superclass's onCreate can already use it.
        analytics = PermissionHelper.createAnalytics(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from main_screen leaves toolbar null, and a non-Toolbar view there throws
        // ClassCastException, before either setup method runs.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        showHistoryFragment();
        setupToolbar();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after setting content, so every call rebinds the toolbar and runs
        // showHistoryFragment and setupToolbar again.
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

    /**
     * Entry point for starting this screen; the returned builder's intent targets
     * HistoryActivity_.
     */
    public static HistoryActivity_.HistoryActivityBuilder intent(Context context) {
        return new HistoryActivity_.HistoryActivityBuilder(context);
    }

    public static class HistoryActivityBuilder
        extends ActivityIntentBuilder<HistoryActivityBuilder>
    {

        public HistoryActivityBuilder(Context context) {
            super(context, HistoryActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // With an Activity context, the request code and options go with the start so a result
            // can come back; otherwise the request code is dropped.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

    }

}
