/*
 * Prepares the onboarding slides screen. Before the base onCreate it builds preference and
 * analytics collaborators and reads an optional continueTo extra. Inflating activity_onboarding
 * then binds the pager and tab views, attaches the continue-to-login handler and runs the base
 * continueOnboarding and setLightStatusBar steps. Replacing the intent later reads that extra
 * again.
 */
package com.evtevan.navigation.onboarding;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evtevan.navigation.R;
import com.evtevan.navigation.ian.SessionPreferences;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.PermissionHelper;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OnboardingActivity_ extends OnboardingActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    private void initDependencies(Bundle bundle)
    {
        sessionPreferences = new UserPreferences(this);
        privacyPreferences = new SettingsPreferences(this);
        appSettings = new SessionPreferences(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        analytics = PermissionHelper.createAnalytics(this);
        // Read here, before super.onCreate, so shortcutAction is already set when the base class
        // starts.
        readShortcutAction();
    }

    private void readShortcutAction()
    {
        // getExtras gives null for an intent without extras, and then nothing changes.
        Bundle extras = getIntent().getExtras();
        // The field is assigned only when the key exists, so an intent without continueTo keeps
        // any value read earlier instead of clearing it.
        if (extras != null && extras.containsKey("continueTo"))
        {
            shortcutAction = extras.getString("continueTo");
        }
    }

    public static OnboardingIntentBuilder newIntentBuilder(Context context)
    {
        return new OnboardingIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews viewinjectable)
    {
        pager = (ViewPager)viewinjectable.internalFindViewById(R.id.slides);
        tabLayout = (TabLayout)viewinjectable.internalFindViewById(R.id.dots);
        // This view is looked up only to attach the handler and is not stored; if the layout lacks
        // it, the handler is skipped without error.
        View view = viewinjectable.internalFindViewById(R.id.continueToLogin);
        if (view != null)
        {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    openLogin();
                }
            });
        }
        // Runs only after pager and tabLayout are bound, and again on each later setContentView
        // call.
        continueOnboarding();
        setLightStatusBar();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // Listeners registered while the dependencies are set up go to this activity's notifier
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        initDependencies(bundle);
        // pager and tabLayout are still null during the base onCreate; they are bound only by the
        // setContentView call below.
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_onboarding);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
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

    @Override
    public void setIntent(Intent intent)
    {
        // The base setIntent runs first, so getIntent already returns the new intent when the
        // extra is reread into shortcutAction.
        super.setIntent(intent);
        readShortcutAction();
    }

    public static class OnboardingIntentBuilder extends ActivityIntentBuilder<OnboardingIntentBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        @Override
        public PostActivityStarter startForResult(int requestCode)
        {
            // Same precedence as the other builders: support fragment, platform fragment, activity
            // context, then a plain startActivity that returns no result.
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

        public OnboardingIntentBuilder(Context context)
        {
            super(context, com.evtevan.navigation.onboarding.OnboardingActivity_.class);
        }
    }

}
