/*
 * Shows the trial introduction after registration, drawn under a transparent status bar.
 * createIntent builds its launch intent, and openMainActivity moves on to the selection screen and
 * finishes this one.
 */
package com.evtevan.navigation.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evtevan.navigation.SelectionActivity;

public class TrialIntroActivity extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        Intent intent = RegistrationTrialActivity_.newIntentBuilder(context).get();
        // With CLEAR_TOP, activities above an existing instance in the task are closed. NEW_TASK
        // allows starting from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    void openMainActivity() {
        startActivity(SelectionActivity.createIntent(this));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar colour can only be set from Lollipop (API 21), so older devices keep
        // their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
    }
}
