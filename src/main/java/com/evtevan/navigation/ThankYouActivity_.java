/*
 * Extends UpgradeThankYouActivity to bind its two text views and main-menu button once the
 * activity_registration_trial layout is set. onCreate registers this instance with its own
 * notifier during the swap, then runs the superclass onCreate, restores the previous notifier and
 * sets the layout, which fires onViewChanged. There, the button is wired to openSelection, and
 * showThankYouText runs after both text views are bound. The screen reads no intent extras, so its
 * builder carries none and setIntent is left as inherited.
 */
package com.evtevan.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ThankYouActivity_
    extends UpgradeThankYouActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initDependencies registers with the current notifier, so this instance's own notifier
        // must be current first. The previous one is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        initDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Views stay unbound until this call fires the notifier, so the superclass onCreate runs
        // with titleView and bodyView still null.
        setContentView(R.layout.activity_registration_trial);
    }

    private void initDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleView = ((TextView) hasViews.internalFindViewById(R.id.trialTitle));
        bodyView = ((TextView) hasViews.internalFindViewById(R.id.trialBody));
        View view_mainmenu = hasViews.internalFindViewById(R.id.mainmenu);
        // The button gets a listener only if the layout contains it.
        if (view_mainmenu!= null) {
            view_mainmenu.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openSelection();
                }

            }
            );
        }
        // Called after titleView and bodyView are assigned, since it is the step that fills them.
        showThankYouText();
    }

    @Override
    public void setContentView(int layoutResID) {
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
     * Targets this subclass, so the launched screen gets its views bound and its text shown.
     */
    public static ThankYouActivity_ .ThankYouActivityBuilder intent(Context context) {
        return new ThankYouActivity_ .ThankYouActivityBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public static class ThankYouActivityBuilder
        extends ActivityIntentBuilder<ThankYouActivityBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public ThankYouActivityBuilder(Context context) {
            super(context, ThankYouActivity_ .class);
        }

        /**
         * Chooses the launcher in order: support fragment, then platform fragment, then an
         * Activity context. Any other context uses startActivity, which ignores requestCode and
         * returns no result.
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

    }

}
