/*
 * Holds the signed-in user's session in the private "UserPreference" file. RegisterActivity fills
 * every field after a successful registration.
 */
package com.evtevan.navigation.preferences;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class UserPreferences extends SharedPreferencesHelper {

    public UserPreferences(Context context) {
        super(context.getSharedPreferences("UserPreference", Context.MODE_PRIVATE));
    }

    public StringPrefField getToken() {
        // Token is stored as text and defaults to empty before any registration writes it.
        return stringField("token", "");
    }

    public IntPrefField getUserId() {
        return intField("userID", 0);
    }

    public StringPrefField getEnding() {
        // The license end is kept as a string.
        return stringField("ending", "");
    }

    public IntPrefField getStatus() {
        // Status and user id are ints that default to 0 until stored.
        return intField("status", 0);
    }

    public BooleanPrefField getRecurring() {
        return booleanField("recurring", false);
    }
}
