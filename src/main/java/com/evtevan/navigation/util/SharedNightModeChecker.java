/*
 * Keeps one process-wide NightModeChecker, built from the application context and linked to the
 * shared SunTimesProvider on the first request. Later calls return that same object and ignore
 * their context argument.
 */
package com.evtevan.navigation.util;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SharedNightModeChecker extends NightModeChecker {

	private static SharedNightModeChecker instance;

	private Context appContext;

	private SharedNightModeChecker(Context context) {
		this.appContext = context;
	}

	public static com.evtevan.navigation.util.SharedNightModeChecker getInstance(Context context) {
		if (instance == null) {
			final OnViewChangedNotifier guard = OnViewChangedNotifier.replaceNotifier(null);
			// Note, context is always from the application scope
			instance = new com.evtevan.navigation.util.SharedNightModeChecker(context.getApplicationContext());
			// Must run before isNight(Location) is used, because refreshSunTimes computes through
			// the inherited sunTimes field.
			instance.initSunTimes();
			OnViewChangedNotifier.replaceNotifier(guard);
		}
		return instance;
	}

	private void initSunTimes() {
		sunTimes = SunTimesProvider.getInstance(appContext);
	}
}
