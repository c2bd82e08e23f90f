package com.evtevan.navigation.preferences;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Kept in the private "UserPreference" file. RegisterActivity fills every entry here after a
 * successful registration.
 */
public final class UserPreferences extends SharedPreferencesHelper {

    public UserPreferences(Context context) {
        super(context.getSharedPreferences("UserPreference", Context.MODE_PRIVATE));
    }

    public StringPrefField getToken() {
        return e("token", "");
    }

    public IntPrefField getUserId() {
        return c("userID", 0);
    }

    public StringPrefField getEnding() {
        return e("ending", "");
    }

    public IntPrefField getStatus() {
        return c("status", 0);
    }

    public BooleanPrefField getRecurring() {
        return a("recurring", false);
    }
}
