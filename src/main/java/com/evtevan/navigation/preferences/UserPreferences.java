package com.evtevan.navigation.preferences;

import android.content.Context;

import i.a.a.d.b_2;
import i.a.a.d.c_2;
import i.a.a.d.f_2;
import i.a.a.d.g_2;

/**
 * Kept in the private "UserPreference" file. RegisterActivity fills every entry here after a
 * successful registration.
 */
public final class UserPreferences extends f_2 {

    public UserPreferences(Context context) {
        super(context.getSharedPreferences("UserPreference", Context.MODE_PRIVATE));
    }

    public g_2 getToken() {
        return e("token", "");
    }

    public c_2 getUserId() {
        return c("userID", 0);
    }

    public g_2 getEnding() {
        return e("ending", "");
    }

    public c_2 getStatus() {
        return c("status", 0);
    }

    public b_2 getRecurring() {
        return a("recurring", false);
    }
}
