/*
 * Runs a two-step sign-up screen. The email step checks the email, its repeat and the password
 * locally, then asks the server whether the address can be used. The details step adds the name
 * check and sends the registration. The step field is shared by toggleStep, onBackPressed and the
 * step methods. Before each server call the progress overlay is shown, and each outcome clears it.
 * A successful registration stores the returned session values in UserPreferences, then hands off
 * to the trial intro screen and finishes this one.
 */
package com.evtevan.navigation.onboarding;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evtevan.navigation.R;
import com.evtevan.navigation.api.ApiExceptionHandler;
import com.evtevan.navigation.api.RouteApi;
import com.evtevan.navigation.api.incoming.RegistrationResponse;
import com.evtevan.navigation.api.incoming.ValidateEmailResponse;
import com.evtevan.navigation.api.outgoing.EmailMessage;
import com.evtevan.navigation.api.outgoing.RegisterMessage;
import com.evtevan.navigation.preferences.UserPreferences;

import java.util.Locale;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Receives the token, user id, status, license end and recurring flag once register() gets a
     * "success" reply.
     */
    UserPreferences userPreferences;

    Toolbar toolbar;
    LinearLayout emailStep;
    LinearLayout detailsStep;
    TextView titleView;
    TextInputEditText nameInput;
    TextInputEditText emailInput;
    TextInputEditText repeatEmailInput;
    TextInputEditText passwordInput;
    CheckBox termsCheckBox;
    CheckBox recurringCheckBox;
    TextInputLayout nameLayout;
    TextInputLayout emailLayout;
    TextInputLayout repeatEmailLayout;
    TextInputLayout passwordLayout;
    /**
     * Overlay made visible just before each server call. Every outcome handled in
     * validateEmailWithServer and register hides it again, either directly or through a dialog
     * method.
     */
    LinearLayout progressLayout;

    /**
     * Gets HTTP client errors other than 400 from both server calls, after the overlay has already
     * been hidden.
     */
    ApiExceptionHandler errorReporter;
    /**
     * Called directly from validateEmailWithServer and register. A null reply from either call is
     * treated as a general registration error.
     */
    RouteApi userApi;

    // 0 = email step, 1 = details step
    private int step = 0;

    /**
     * Hides the soft keyboard only while the input method is taking text and some view has focus,
     * since the focused view supplies the window token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Every path ends with the progress overlay hidden, either directly or through showEmailError
     * or showRegisterError. Only a "success" status advances to the details step.
     */
    void validateEmailWithServer() {
        try {
            // Sends the email text exactly as typed. continueFromEmail has already matched it
            // against Patterns.EMAIL_ADDRESS.
            ValidateEmailResponse response = userApi.validateEmail(new EmailMessage(emailInput.getText().toString()));
            if (response == null) {
                showRegisterError();
            } else {
                // Any other status shows the email error. A null status throws inside the try
                // block and the catch shows the general error.
                if (response.getStatus().equals("success")) {
                    hideProgress();
                    toggleStep();
                } else {
                    showEmailError();
                }
            }
        } catch (Exception ex) {
            // Only HttpClientErrorException gets special handling here. Any other exception
            // shows the general error.
            if (ex instanceof HttpClientErrorException) {
                HttpStatusCodeException exception = (HttpClientErrorException) ex;
                // A 400 is treated as the server rejecting the address, so the email dialog
                // appears instead of the general one and the screen stays on the email step.
                if (exception.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
                    showEmailError();
                } else {
                    hideProgress();
                    // Any other 4xx goes to the shared handler with no dialog from this screen,
                    // and the step does not change.
                    errorReporter.onRestClientExceptionThrown(exception);
                }
            } else {
                showRegisterError();
            }
        }
    }

    /**
     * Builds one message from both steps' fields and sends it. Only a "success" status stores the
     * session and leaves the screen; a null reply, any other status or a 400 shows the general
     * error.
     */
    void register() {
        // Language comes from the app's string resource, so it follows the resource set in use.
        // Country is the default locale's region code, for example "DE" for German-Germany, and is
        // empty for a locale without a region.
        RegisterMessage message = new RegisterMessage(nameInput.getText().toString(), emailInput.getText().toString(),
                passwordInput.getText().toString(), getResources().getString(R.string.app_language), Locale.getDefault().getCountry(),
                recurringCheckBox.isChecked());
        try {
            RegistrationResponse response = userApi.register(message);
            if (response == null) {
                showRegisterError();
            } else {
                if (response.getStatus().equals("success")) {
                    // All five values are written before openTrialIntro finishes this activity, so
                    // they are stored by the time the next screen starts.
                    userPreferences.getToken().put(response.getToken());
                    userPreferences.getUserId().put(response.getID());
                    userPreferences.getStatus().put(response.getNavStatus());
                    userPreferences.getEnding().put(response.getLicenseEndDate());
                    userPreferences.getRecurring().put(response.isLicenseRecurring());
                    openTrialIntro();
                } else {
                    showRegisterError();
                }
            }
        } catch (Exception ex) {
            if (ex instanceof HttpClientErrorException) {
                HttpStatusCodeException exception = (HttpClientErrorException) ex;
                // Unlike the email check, a 400 here gets the general registration error, not the
                // email one.
                if (exception.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
                    showRegisterError();
                } else {
                    hideProgress();
                    errorReporter.onRestClientExceptionThrown(exception);
                }
            } else {
                showRegisterError();
            }
        }
    }

    void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the overlay before showing the dialog. Because the dialog is not cancelable, back
     * presses and outside taps do not close it; only the OK button does.
     */
    void showRegisterError() {
        hideProgress();
        new AlertDialog.Builder(this).setMessage(R.string.register_error_general)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    /**
     * finish() takes this screen off the stack, so going back from the trial intro does not return
     * to the filled form.
     */
    void openTrialIntro() {
        hideProgress();
        startActivity(TrialIntroActivity.createIntent(this));
        finish();
    }

    void setupViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.register);
        // Lets links inside the terms checkbox text respond to taps.
        termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        // One watcher serves both email fields because the repeat check compares them, so editing
        // either one clears the errors on both.
        TextWatcher emailWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emailLayout.setError(null);
                emailLayout.setErrorEnabled(false);
                repeatEmailLayout.setError(null);
                repeatEmailLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        emailInput.addTextChangedListener(emailWatcher);
        repeatEmailInput.addTextChangedListener(emailWatcher);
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
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nameLayout.setError(null);
                nameLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Repeats the caller's checks only to decide which fields get a message. It sets errors but
     * never clears them; the text watchers clear them on edit. isEmailStep turns on the terms
     * dialog for the email step and the name check for the details step.
     */
    void showValidationErrors(boolean isEmailStep) {
        String email = emailInput.getText().toString();
        String emailRepeat = repeatEmailInput.getText().toString();
        String password = passwordInput.getText().toString();
        String name = nameInput.getText().toString();
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.setError(getString(R.string.register_validate_email_default));
        }
        // An empty repeat gets the default email message. A non-empty repeat that differs from the
        // email gets the mismatch message instead.
        if (emailRepeat.isEmpty()) {
            repeatEmailLayout.setError(getString(R.string.register_validate_email_default));
        } else {
            if (!emailRepeat.equals(email)) {
                repeatEmailLayout.setError(getString(R.string.register_validate_email_repeat));
            }
        }
        if (password.isEmpty()) {
            passwordLayout.setError(getString(R.string.register_validate_password_default));
        } else {
            // The minimum is 8 characters: "abc1234" (7) fails and "abc12345" (8) passes.
            if (password.length() < 8) {
                passwordLayout.setError(getString(R.string.register_validate_password_length));
            }
        }
        if (!termsCheckBox.isChecked()) {
            if (isEmailStep) {
                new AlertDialog.Builder(this).setMessage(R.string.register_validate_terms_general)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
        if (!isEmailStep) {
            // Names must be 2 to 30 characters long. "Al" passes, while "A" and a 31-character
            // name fail.
            if (name.isEmpty() || name.length() < 2 || name.length() > 30) {
                nameLayout.setError(getString(R.string.register_validate_name_general));
            }
        }
    }

    /**
     * Gate for the email step. Only when every local check passes does it show the overlay and ask
     * the server. This condition must match the email-step rules in showValidationErrors, or a
     * blocked tap could show no message.
     */
    void continueFromEmail() {
        String email = emailInput.getText().toString();
        String emailRepeat = repeatEmailInput.getText().toString();
        String password = passwordInput.getText().toString();
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches() || emailRepeat.isEmpty() || !emailRepeat.equals(email) ||
                password.isEmpty() || password.length() < 8 || !termsCheckBox.isChecked()) {
            showValidationErrors(true);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            validateEmailWithServer();
        }
    }

    /**
     * Applies every email-step check again plus the 2 to 30 character name rule. Any failure marks
     * fields through showValidationErrors(false); otherwise the overlay is shown and register()
     * runs.
     */
    void submitRegistration() {
        String email = emailInput.getText().toString();
        String emailRepeat = repeatEmailInput.getText().toString();
        String password = passwordInput.getText().toString();
        String name = nameInput.getText().toString();
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches() || emailRepeat.isEmpty() || !emailRepeat.equals(email) ||
                password.isEmpty() || password.length() < 8 || !termsCheckBox.isChecked() || name.isEmpty() ||
                (name.length() < 2 || name.length() > 30)) {
            showValidationErrors(false);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            register();
        }
    }

    /**
     * Flips step between 0 and 1 and swaps the visible container and title. It runs 0 to 1 after a
     * successful email check and 1 to 0 on back. Entered text is kept, since only visibility
     * changes.
     */
    void toggleStep() {
        hideKeyboard();
        if (step == 0) {
            emailStep.setVisibility(View.GONE);
            detailsStep.setVisibility(View.VISIBLE);
            titleView.setText(R.string.register_details_title);
            step = 1;
        } else {
            emailStep.setVisibility(View.VISIBLE);
            detailsStep.setVisibility(View.GONE);
            titleView.setText(R.string.register_email_title);
            step = 0;
        }
    }

    /**
     * Shown for a non-success status or a 400 from the email check. The screen stays on the email
     * step so the address can be changed.
     */
    void showEmailError() {
        hideProgress();
        new AlertDialog.Builder(this).setMessage(R.string.register_error_email)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    @Override
    public void onBackPressed() {
        // On the details step, back returns to the email step instead of leaving the screen.
        if (step == 1) {
            toggleStep();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.home:
            case R.id.homeAsUp:
                // The toolbar up button calls the superclass directly, skipping the step handling
                // above, so it leaves the screen even from the details step.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
