/*
 * Drives an email-and-password sign-in screen. attemptLogin checks the two fields, shows the
 * progress overlay and calls login, which asks RouteApi and, on a "success" status, stores the
 * token, user id, status, license end date and recurring flag in sessionPreferences before
 * navigateAfterLogin opens the next screen and finishes this one. A parallel forgot-password path
 * collects an address in a dialog and calls requestPasswordReset. Each outcome of either request
 * goes through a helper that calls hideProgress, so the overlay shown before the call is cleared.
 * checkAutoLogin skips the screen when a user id is already stored, and setupGcm registers for
 * push only after a Play Services check passes.
 */
package com.evtevan.navigation.onboarding;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evtevan.navigation.R;
import com.evtevan.navigation.SelectionActivity;
import com.evtevan.navigation.api.RouteApi;
import com.evtevan.navigation.api.incoming.ForgotPasswordResponse;
import com.evtevan.navigation.api.incoming.LoginResponse;
import com.evtevan.navigation.api.outgoing.EmailMessage;
import com.evtevan.navigation.gcm.GcmPreferences;
import com.evtevan.navigation.gcm.GcmRegistrar;
import com.evtevan.navigation.ian.NavigationActivity_;
import com.evtevan.navigation.ian.SessionPreferences;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.ui.editorbubble.TextInputDialog;
import com.evtevan.navigation.ui.editorbubble.TextInputDialogFactory;

import org.springframework.http.HttpStatus;

public class BaseLoginActivity extends androidx.appcompat.app.AppCompatActivity {

    Toolbar toolbar;

    TextInputLayout emailLayout;

    TextInputEditText emailInput;

    RelativeLayout emailProgressLayout;

    TextInputLayout passwordLayout;

    TextInputEditText passwordInput;

    RelativeLayout passwordProgressLayout;

    TextView forgotPasswordLink;

    RelativeLayout loginButton;

    RelativeLayout registerButton;

    LinearLayout progressLayout;

    /**
     * Backend client; login and forgotPassword are called synchronously, and their replies or
     * exceptions are handled in the same method.
     */
    RouteApi api;
    /**
     * Supplies the client id sent with every login request.
     */
    GcmPreferences deviceInfoProvider;
    GcmRegistrar pushRegistrar;
    /**
     * Holds the signed-in session; the stored user id is what checkAutoLogin tests to skip this
     * screen.
     */
    UserPreferences sessionPreferences;
    /**
     * Its tracking flag decides whether navigateToMain also opens the navigation screen.
     */
    SessionPreferences appSettings;

    /**
     * Assigned only in setupGcm, and only when the Play Services check passes; otherwise it stays
     * null.
     */
    com.google.android.gms.gcm.GoogleCloudMessaging gcm;

    /**
     * Returns true only when the result code equals ConnectionResult.SUCCESS. Otherwise it returns
     * false in both cases: if GooglePlayServicesUtil.isUserRecoverableError accepts the code, a dialog is shown with request code 9000; if
     * not, the activity finishes.
     */
    private boolean isPlayServicesAvailable() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            } else {
                Log.i("LoginActivity", "This device is not supported.");
                // The method still returns false after finish(), so setupGcm logs and skips
                // registration.
                finish();
            }
            return false;
        }
        return true;
    }

    void setupGcm() {
        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (isPlayServicesAvailable()) {
            gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);

            pushRegistrar.register(new GcmRegistrar.RegistrationCallback() {

                @Override
                public void onRegistered(String registrationId) {

                }
            });
        } else {
            Log.i("LoginActivity", "No valid Google Play Services APK found.");
        }
    }

    /**
     * Maps the reply to one outcome: status "success" shows the sent notice, any other status the
     * not-found dialog, a null reply only clears the overlay, and any exception the server-error
     * dialog.
     */
    void requestPasswordReset(String accountEmail) {
        try {
            ForgotPasswordResponse response = api.forgotPassword(new EmailMessage(accountEmail));
            if (response != null) {
                // The comparison is case-sensitive, so "Success" or "error" both lead to the
                // not-found dialog; a null status throws and lands in the catch below.
                if (response.getStatus().equals("success")) {
                    showPasswordResetSent();
                } else {
                    showEmailNotFoundDialog();
                }
            } else {
                hideProgress();
            }
        } catch (Exception e) {
            showServerError();
        }

    }

    /**
     * Ends in one of three ways: navigation on a "success" status, the wrong-credentials dialog,
     * or the server-error dialog.
     */
    void login(String username, String password) {
        try {
            LoginResponse response = api.login(username, password, deviceInfoProvider.getClientId().get());
            if (response == null) {
                showServerError();
            } else {
                if (response.getStatus().equals("success")) {
                    Log.i("LoginActivity", "Put UserID=" + response.getID());
                    // The session values are written before navigating, so the next screen and a
                    // later checkAutoLogin see the new login.
                    sessionPreferences.getToken().put(response.getToken());
                    sessionPreferences.getUserId().put(response.getID());
                    sessionPreferences.getStatus().put(response.getNavStatus());
                    sessionPreferences.getEnding().put(response.getLicenseEndDate());
                    sessionPreferences.getRecurring().put(response.isLicenseRecurring());
                    Log.i("LoginActivity", "Put user started trial =" + response.hasJustActivatedTrial());
                    navigateAfterLogin(response.hasJustActivatedTrial());
                } else {
                    showWrongCredentialsDialog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An HTTP 404 is treated like a non-success status, as wrong credentials; any other
            // client error, or any other exception, shows the server error.
            if (e instanceof org.springframework.web.client.HttpClientErrorException) {
                org.springframework.web.client.HttpClientErrorException error = (org.springframework.web.client.HttpClientErrorException) e;
                if (error.getStatusCode().equals(HttpStatus.NOT_FOUND)) {
                    showWrongCredentialsDialog();
                } else {
                    showServerError();
                }
            } else {
                showServerError();
            }
        }
    }

    void showEmailNotFoundDialog() {
        hideProgress();
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.forgot_password)
                .setMessage(R.string.dialog_body_error_email_not_found)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    void showForgotPasswordDialog() {
        final TextInputDialog dialog = TextInputDialogFactory.create(BaseLoginActivity.this);
        // Combining the text class with the email variation makes the keyboard offer an email
        // layout.
        dialog.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.password_forgotten)
                .setMessage(R.string.fill_in_account_emailaddress)
                .setView(dialog)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String accountEmail = dialog.getText();
                        // An empty entry skips the request and shows no progress; the address is
                        // not checked against the email pattern here, unlike in attemptLogin.
                        if (accountEmail.length() > 0) {
                            // Progress is shown before the call so that the result helpers, which
                            // each call hideProgress, can clear it.
                            progressLayout.setVisibility(View.VISIBLE);
                            requestPasswordReset(accountEmail);
                            dialogInterface.dismiss();
                        }
                    }
                }).show();
    }

    void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Validates before any network call: the username must be non-empty and match
     * Patterns.EMAIL_ADDRESS, and the password must be non-empty. Each failing field gets its own
     * error, so "abc" with an empty password marks both layouts and skips login.
     */
    void attemptLogin() {
        String username = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        if (username.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(username).matches() || password.isEmpty()) {
            // Rechecks each field separately so both errors can show at once; the TextWatchers in
            // setupListeners clear them on the next edit.
            if (username.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
                emailLayout.setError(getString(R.string.register_validate_email_default));
            }
            if (password.isEmpty()) {
                passwordLayout.setError(getString(R.string.register_validate_password_default));
            }
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            login(username, password);
        }
    }

    void showWrongCredentialsDialog() {
        hideProgress();
        // Skips the dialog when the activity is already closing.
        if (!isFinishing()) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_body_error_inlog_failed_wrong_credentials)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }


    /**
     * A login that just started a trial goes to the trial intro, any other to the selection
     * screen; finish() removes this screen so back does not return to it.
     */
    void navigateAfterLogin(boolean hasJustActivatedTrial) {
        hideProgress();
        if (hasJustActivatedTrial) {
            startActivity(TrialIntroActivity.createIntent(this));
        } else {
            startActivity(SelectionActivity.createIntent(this));
        }

        finish();
    }

    void showServerError() {
        hideProgress();
        if (!isFinishing()) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setMessage(R.string.error_communicating_server)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * With tracking on, both intents start together, so navigation shows on top with selection
     * behind it; otherwise only selection opens.
     */
    void navigateToMain() {
        if (appSettings.getTracking().get()) {
            Intent[] intents = {
                    SelectionActivity.createIntent(this),
                    NavigationActivity_.createBuilder(this).get()
            };
            startActivities(intents);
        } else {
            startActivity(SelectionActivity.createIntent(this));
        }
        finish();
    }

    void openRegistration() {
        RegistrationDetailsActivity_.newIntentBuilder(this)
                .start();
    }

    /**
     * toolbar must be set before this runs; the up arrow enabled here is handled in
     * onOptionsItemSelected.
     */
    void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.welcome);
    }

    void setupListeners() {
        // ORs the underline flag into the existing paint flags rather than replacing them.
        forgotPasswordLink.setPaintFlags(forgotPasswordLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits; returning false leaves other actions to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                } else {
                    return false;
                }
            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error set by attemptLogin and hides the error area.
                emailLayout.setError(null);
                emailLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordLayout.setError(null);
                passwordLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * A stored user id, written by login on success, sends the user straight to the main screens.
     */
    void checkAutoLogin() {
        if (sessionPreferences.getUserId().exists()) {
            navigateToMain();
        }
    }

    void showPasswordResetSent() {
        hideProgress();
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.forgot_password)
                .setMessage(R.string.dialog_body_follow_email_instructions_change_password)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Three ids map to back navigation so the up arrow closes this screen whichever id the
        // item reports; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
