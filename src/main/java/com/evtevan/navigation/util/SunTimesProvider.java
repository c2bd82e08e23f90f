package com.evtevan.navigation.util;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * This singleton class provide {@link SunTimes} functionality to the rest of app. Use {@link #getInstance(Context)}
 * to get a shared instance.
 */
public final class SunTimesProvider extends SunTimes {

	private static SunTimesProvider instance;

	private Context appContext;

	private SunTimesProvider(Context context) {
		this.appContext = context;
	}

	/**
	 * The instance is built only on the first call. Later calls ignore their context argument.
	 */
	public static SunTimesProvider getInstance(Context context) {
		if (instance == null) {
			final OnViewChangedNotifier guard = OnViewChangedNotifier.replaceNotifier(null);
			// Note, context is always from the application scope
			instance = new SunTimesProvider(context.getApplicationContext());
			instance.initialize();
			OnViewChangedNotifier.replaceNotifier(guard);
		}
		return instance;
	}

	private void initialize() {
	}
}
