/*
 * Wires up the login screen. On creation it builds preference, push-registration and API
 * collaborators, then inflates activity_login, and the resulting view-change notification binds
 * the views, attaches click handlers and runs the base setup steps. The base login and
 * password-reset methods are rerouted to a background executor. The dialog, progress and
 * navigation methods are rerouted to the UI thread, so the base class can reach either kind from
 * any thread. A nested builder creates intents aimed at this class and starts them from a
 * fragment, an activity or a plain context.
 */
package com.evtevan.navigation.onboarding;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evtevan.navigation.R;
import com.evtevan.navigation.api.RouteApiClient;
import com.evtevan.navigation.gcm.AsyncGcmRegistrar;
import com.evtevan.navigation.gcm.GcmPreferences;
import com.evtevan.navigation.ian.SessionPreferences;
import com.evtevan.navigation.preferences.UserPreferences;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginActivity_ extends BaseLoginActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds this activity's own view-change listeners; only this notifier is told when the content
     * view is set here.
     */
    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    /**
     * Runs before super.onCreate, so the base class sees these collaborators already assigned; the
     * registration call adds this activity to whichever notifier is current, which onCreate has
     * just swapped to injectionHelper.
     */
    private void initDependencies(Bundle bundle)
    {
        sessionPreferences = new UserPreferences(this);
        appSettings = new SessionPreferences(this);
        deviceInfoProvider = new GcmPreferences(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        pushRegistrar = AsyncGcmRegistrar.create(this);
        api = new RouteApiClient(this);
    }

    public static LoginIntentBuilder newIntentBuilder(Context context)
    {
        return new LoginIntentBuilder(context);
    }

    @Override
    void requestPasswordReset(final String emailAddress)
    {
        // The base reset logic runs off the UI thread with zero delay and this call returns at
        // once; any throwable it raises goes, with the worker thread, to the default
        // uncaught-exception handler rather than back to the caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute()
            {
                try
                {
                    LoginActivity_.super.requestPasswordReset(emailAddress);
                }
                catch (Throwable throwable)
                {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void login(final String emailAddress, final String password)
    {
        // Same background hand-off as the password reset, so the caller gets neither a result nor
        // an exception and any outcome must be reported by the base method itself.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute()
            {
                try
                {
                    LoginActivity_.super.login(emailAddress, password);
                }
                catch (Throwable throwable)
                {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void showEmailNotFoundDialog()
    {
        // Queued on the UI thread with zero delay, so the background login and reset tasks can
        // call it; the four methods below are rerouted the same way.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                LoginActivity_.super.showEmailNotFoundDialog();
            }
        }, 0L);
    }

    @Override
    void hideProgress()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                LoginActivity_.super.hideProgress();
            }
        }, 0L);
    }

    @Override
    void showWrongCredentialsDialog()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                LoginActivity_.super.showWrongCredentialsDialog();
            }
        }, 0L);
    }

    @Override
    void navigateAfterLogin(boolean flag)
    {
        // The parameter is copied into a final local so the anonymous runnable can capture it; a
        // call with true later runs the base method with true.
        final boolean provideTrial = flag;
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                LoginActivity_.super.navigateAfterLogin(provideTrial);
            }
        }, 0L);
    }

    @Override
    void showServerError()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                LoginActivity_.super.showServerError();
            }
        }, 0L);
    }

    @Override
    void showPasswordResetSent()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                LoginActivity_.super.showPasswordResetSent();
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // Returns null when the current content view has no view with that id, which the null
        // checks in onViewChanged rely on.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews viewinjectable)
    {
        // Runs after every setContentView variant, so each field is rebound to the latest layout,
        // and an id absent from that layout leaves its field null.
        toolbar = (Toolbar)viewinjectable.internalFindViewById(R.id.toolbar);
        emailLayout = (TextInputLayout)viewinjectable.internalFindViewById(R.id.emailWrapper);
        emailInput = (TextInputEditText)viewinjectable.internalFindViewById(R.id.email);
        passwordLayout = (TextInputLayout)viewinjectable.internalFindViewById(R.id.passwordWrapper);
        passwordInput = (TextInputEditText)viewinjectable.internalFindViewById(R.id.password);
        loginButton = (RelativeLayout)viewinjectable.internalFindViewById(R.id.login);
        registerButton = (RelativeLayout)viewinjectable.internalFindViewById(R.id.register);
        forgotPasswordLink = (TextView)viewinjectable.internalFindViewById(R.id.forgotPassword);
        progressLayout = (LinearLayout)viewinjectable.internalFindViewById(R.id.loginProgress);
        // A handler is attached only when its view exists; a layout without the login, register or
        // forgot-password view simply gets no handler for it.
        if (loginButton != null)
        {
            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    attemptLogin();
                }
            });
        }
        if (registerButton != null)
        {
            registerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    openRegistration();
                }
            });
        }
        if (forgotPasswordLink != null)
        {
            forgotPasswordLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    showForgotPasswordDialog();
                }
            });
        }
        // These base steps run only after all fields above are bound, and run again on every later
        // setContentView call.
        checkAutoLogin();
        setupToolbar();
        setupListeners();
        setupGcm();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // Listeners registered while the dependencies are set up go to this activity's notifier
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        initDependencies(bundle);
        // The view fields are still null while the base onCreate runs, because binding happens
        // only when setContentView below notifies the listeners.
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_login);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Notifying after the layout is in place is what triggers onViewChanged; the two overloads
        // below do the same.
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

    public static class LoginIntentBuilder extends ActivityIntentBuilder<LoginIntentBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        @Override
        public PostActivityStarter startForResult(int requestCode)
        {
            // Starts the activity in fixed precedence: support fragment, then platform fragment,
            // then the context as an activity, and only then a plain context, where startActivity
            // drops the request code so no result comes back.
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

        public LoginIntentBuilder(Context context)
        {
            // Binds the intent to this subclass, so the started activity gets the dependency and
            // view wiring above.
            super(context, com.evtevan.navigation.onboarding.LoginActivity_.class);
        }
    }

}
