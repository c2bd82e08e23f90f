package com.evtevan.navigation.util;

import android.location.Location;
import android.text.format.DateUtils;

import java.util.Calendar;

public class NightModeChecker {

	private final SunTimesSnapshot snapshot = new SunTimesSnapshot();

	/**
	 * Returns true during night hours: from 20:00 to 7:00 according to the device clock. For more accurate info use
	 * {@link #isNight(Location)}.
	 */
	public static boolean isNightTime() {
		// Boundaries: 6:59 and 20:00 count as night, while 7:00 and 19:59 do not.
		final Calendar calendar = Calendar.getInstance();
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		return h < 7 || h >= 20;
	}

	/**
	 * Computes sun times for yesterday, today and tomorrow at the given location and stores them in the snapshot.
	 */
	private void refreshSunTimes(Location location) {
		// sunTimes holds one set of results, so each value must be copied right after its own
		// computeFor call, before the next call overwrites it.
		long currentTime = System.currentTimeMillis();
		// First, yesterday's times
		sunTimes.computeFor(currentTime - DateUtils.DAY_IN_MILLIS, location.getLatitude(), location.getLongitude());
		long yesterdaySunrise = sunTimes.sunriseMillis;
		// Second, today's times
		sunTimes.computeFor(currentTime, location.getLatitude(), location.getLongitude());
		// status 1 means night
		boolean isNight = sunTimes.polarStatus == 1;
		long todaySunset = sunTimes.sunsetMillis;
		long todaySunrise = sunTimes.sunriseMillis;
		// Third, tomorrow's times
		sunTimes.computeFor(currentTime + DateUtils.DAY_IN_MILLIS, location.getLatitude(), location.getLongitude());
		long tomorrowSunset = sunTimes.sunsetMillis;
		// And finally, update the snapshot
		snapshot.isNight = isNight;
		snapshot.yesterdaySunrise = yesterdaySunrise;
		snapshot.todaySunset = todaySunset;
		snapshot.todaySunrise = todaySunrise;
		snapshot.tomorrowSunset = tomorrowSunset;
	}

	/**
	 * Needs sunTimes to be set first, or a non-null location throws NullPointerException. A null
	 * location falls back to the fixed clock hours.
	 */
	public boolean isNight(Location location) {
		if (location != null) {
			refreshSunTimes(location);
			return snapshot.isNight;
		} else {
			return isNightTime();
		}
	}

	/**
	 * Assigned by a subclass, e.g. SharedNightModeChecker.initSunTimes.
	 */
	SunTimes sunTimes;

	private static class SunTimesSnapshot {
		long yesterdaySunrise;
		long todaySunset;
		long todaySunrise;
		long tomorrowSunset;
		boolean isNight;
	}
}
