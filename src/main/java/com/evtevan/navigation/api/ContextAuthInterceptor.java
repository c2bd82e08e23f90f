/*
 * Binds the header interceptor to a UserPreferences built from an Android Context, so the token
 * store is ready as soon as create returns.
 */
package com.evtevan.navigation.api;

import android.content.Context;

import com.evtevan.navigation.preferences.UserPreferences;

public final class ContextAuthInterceptor extends AuthHeaderInterceptor {

	private Context context;

	private ContextAuthInterceptor(Context context) {
		this.context = context;

		// Runs in the constructor so no instance can exist with an unset session store.
		initSessionStore();
	}

	public static ContextAuthInterceptor create(Context context) {
		return new ContextAuthInterceptor(context);
	}

	private void initSessionStore() {
		sessionStore = new UserPreferences(
				this.context);
	}

}
