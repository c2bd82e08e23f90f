/*
 * Sets up a trial-intro screen whose only wiring is a click handler. onCreate registers this
 * activity on its own notifier and inflates activity_registration_trial, and the resulting
 * notification attaches openMainActivity to the mainmenu view. A nested builder starts this class
 * from a fragment, an activity or a plain context.
 */
package com.evtevan.navigation.onboarding;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.evtevan.navigation.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RegistrationTrialActivity_ extends TrialIntroActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    private void initDependencies(Bundle bundle)
    {
        // Only the view listener is registered and no collaborators are created; it lands on
        // injectionHelper because onCreate has just made that notifier current.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static RegistrationTrialIntentBuilder newIntentBuilder(Context context)
    {
        return new RegistrationTrialIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews viewinjectable)
    {
        // The view is looked up only to attach the handler; if the layout lacks mainmenu, no
        // handler is set and nothing on this screen calls openMainActivity.
        View view = viewinjectable.internalFindViewById(R.id.mainmenu);
        if (view != null)
        {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    openMainActivity();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // Listeners registered while the dependencies are set up go to this activity's notifier
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        initDependencies(bundle);
        // The base onCreate runs with no views bound, because binding waits for the setContentView
        // call below.
        super.onCreate(bundle);
        // Restoring the previous notifier keeps listeners registered later elsewhere off
        // injectionHelper.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_registration_trial);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies the listeners, so each call rebinds and attaches a
        // fresh handler to the new mainmenu view.
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        injectionHelper.notifyViewChanged(this);
    }

    public static class RegistrationTrialIntentBuilder extends ActivityIntentBuilder<RegistrationTrialIntentBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        @Override
        public PostActivityStarter startForResult(int requestCode)
        {
            // Starts from the support fragment first, then the platform fragment, then an activity
            // context, and otherwise uses plain startActivity, which returns no result.
            if (supportFragment != null)
            {
                supportFragment.startActivityForResult(intent, requestCode);
            }
            else
            {
                if (fragment != null)
                {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else
                if (context instanceof Activity)
                {
                    ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
                } else
                {
                    context.startActivity(intent, lastOptions);
                }
            }
            return new PostActivityStarter(context);
        }

        public RegistrationTrialIntentBuilder(Context context)
        {
            // Targets this subclass so the started activity gets the click wiring above.
            super(context, com.evtevan.navigation.onboarding.RegistrationTrialActivity_.class);
        }
    }

}
