/*
 * Drives a registration screen whose email and details sections are separate views. Before the
 * base onCreate it builds user preferences, an error reporter and the API client. Inflating
 * activity_registration_details then binds the inputs, sections and progress view, attaches the
 * email-check and registration handlers and calls setupViews. Email validation and registration
 * are rerouted to a background executor, and the progress, error, step and trial methods are
 * rerouted to the UI thread. A nested builder starts this class from a fragment, an activity or a
 * plain context.
 */
package com.evtevan.navigation.onboarding;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evtevan.navigation.R;
import com.evtevan.navigation.api.ActivityApiExceptionHandler;
import com.evtevan.navigation.api.RouteApiClient;
import com.evtevan.navigation.preferences.UserPreferences;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RegistrationDetailsActivity_ extends RegisterActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    /**
     * Runs before super.onCreate; the listener registration lands on injectionHelper because
     * onCreate has made it the current notifier.
     */
    private void initDependencies(Bundle bundle)
    {
        userPreferences = new UserPreferences(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        errorReporter = ActivityApiExceptionHandler.create(this);
        userApi = new RouteApiClient(this);
    }

    public static RegistrationDetailsIntentBuilder newIntentBuilder(Context context)
    {
        return new RegistrationDetailsIntentBuilder(context);
    }

    @Override
    void validateEmailWithServer()
    {
        // Email validation runs off the UI thread with zero delay and the caller returns
        // immediately; any throwable goes, with the worker thread, to the default
        // uncaught-exception handler and not back to the caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute()
            {
                try
                {
                    RegistrationDetailsActivity_.super.validateEmailWithServer();
                }
                catch (Throwable throwable)
                {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void register()
    {
        // Same background hand-off as email validation: the caller receives neither a result nor
        // an exception.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute()
            {
                try
                {
                    RegistrationDetailsActivity_.super.register();
                }
                catch (Throwable throwable)
                {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void hideProgress()
    {
        // Queued on the UI thread with zero delay, so the background tasks above can call it; the
        // four methods below are rerouted the same way.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                RegistrationDetailsActivity_.super.hideProgress();
            }
        }, 0L);
    }

    @Override
    void showRegisterError()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                RegistrationDetailsActivity_.super.showRegisterError();
            }
        }, 0L);
    }

    @Override
    void openTrialIntro()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                RegistrationDetailsActivity_.super.openTrialIntro();
            }
        }, 0L);
    }

    @Override
    void toggleStep()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                RegistrationDetailsActivity_.super.toggleStep();
            }
        }, 0L);
    }

    @Override
    void showEmailError()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                RegistrationDetailsActivity_.super.showEmailError();
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // Returns null for ids missing from the current layout, which the null checks below rely
        // on.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews viewinjectable)
    {
        // Each field is rebound after every setContentView variant, and an id missing from the new
        // layout leaves its field null.
        toolbar = (Toolbar)viewinjectable.internalFindViewById(R.id.toolbar);
        emailLayout = (TextInputLayout)viewinjectable.internalFindViewById(R.id.emailWrapper);
        emailInput = (TextInputEditText)viewinjectable.internalFindViewById(R.id.email);
        repeatEmailLayout = (TextInputLayout)viewinjectable.internalFindViewById(R.id.emailRepeatWrapper);
        repeatEmailInput = (TextInputEditText)viewinjectable.internalFindViewById(R.id.emailRepeat);
        passwordLayout = (TextInputLayout)viewinjectable.internalFindViewById(R.id.passwordWrapper);
        passwordInput = (TextInputEditText)viewinjectable.internalFindViewById(R.id.password);
        termsCheckBox = (CheckBox)viewinjectable.internalFindViewById(R.id.acceptPolicy);
        nameLayout = (TextInputLayout)viewinjectable.internalFindViewById(R.id.displayNameWrapper);
        nameInput = (TextInputEditText)viewinjectable.internalFindViewById(R.id.displayName);
        recurringCheckBox = (CheckBox)viewinjectable.internalFindViewById(R.id.acceptNewsletter);
        titleView = (TextView)viewinjectable.internalFindViewById(R.id.registrationStepTitle);
        emailStep = (LinearLayout)viewinjectable.internalFindViewById(R.id.registrationStepEmail);
        detailsStep = (LinearLayout)viewinjectable.internalFindViewById(R.id.registrationStepDetails);
        progressLayout = (LinearLayout)viewinjectable.internalFindViewById(R.id.registerProgress);
        // These two views are used only to attach click handlers and are not kept in fields.
        View emailCheckView = viewinjectable.internalFindViewById(R.id.startEmailCheck);
        View registrationView = viewinjectable.internalFindViewById(R.id.startRegistration);
        // A handler is attached only when its view exists, so continueFromEmail and
        // submitRegistration have no trigger in a layout lacking these ids.
        if (emailCheckView != null)
        {
            emailCheckView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view1)
                {
                    continueFromEmail();
                }
            });
        }
        if (registrationView != null)
        {
            registrationView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view1)
                {
                    submitRegistration();
                }
            });
        }
        // setupViews runs last so every field above is already bound, and it runs again on each
        // later setContentView call.
        setupViews();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // Listeners registered while the dependencies are set up go to this activity's notifier
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        initDependencies(bundle);
        // The view fields are null during the base onCreate; binding happens only when
        // setContentView below notifies the listeners.
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_registration_details);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Notifying after the layout is set is what triggers onViewChanged; the overloads below do
        // the same.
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

    public static class RegistrationDetailsIntentBuilder extends ActivityIntentBuilder<RegistrationDetailsIntentBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        @Override
        public PostActivityStarter startForResult(int requestCode)
        {
            // Support fragment wins, then platform fragment, then an activity context; a plain
            // context falls back to startActivity and drops the request code.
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

        public RegistrationDetailsIntentBuilder(Context context)
        {
            // Targets this subclass, so the started activity gets the wiring above.
            super(context, com.evtevan.navigation.onboarding.RegistrationDetailsActivity_.class);
        }
    }

}
