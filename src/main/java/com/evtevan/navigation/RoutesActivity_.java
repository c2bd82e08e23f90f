/*
 * Wires RoutesActivity's toolbar. onCreate makes this activity's notifier current just long enough
 * to register itself and run the superclass's onCreate, then restores the previous notifier. It
 * then sets routes_screen, whose notification calls onViewChanged. RoutesActivityBuilder starts
 * this class by intent.
 */
package com.evtevan.navigation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The routes screen the hub starts: binds routes_screen's toolbar, then runs setupViews, which adds
 * the routes list.
 */
public final class RoutesActivity_
    extends RoutesActivity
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
        setContentView(R.layout.routes_screen);
    }

    private void initDependencies(Bundle savedInstanceState) {
        // Only registers the listener, since RoutesActivity's one injected field is the toolbar
        // view.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // setupViews passes this field to setSupportActionBar, so it must be bound first; an id
        // missing from the layout leaves it null.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        setupViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload notifies after setting content, so every call rebinds the toolbar and runs
        // setupViews again.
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

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public static RoutesActivity_.RoutesActivityBuilder intent(Context context) {
        return new RoutesActivity_.RoutesActivityBuilder(context);
    }

    public static class RoutesActivityBuilder
        extends ActivityIntentBuilder<RoutesActivityBuilder>
    {

        public RoutesActivityBuilder(Context context) {
            super(context, RoutesActivity_.class);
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
