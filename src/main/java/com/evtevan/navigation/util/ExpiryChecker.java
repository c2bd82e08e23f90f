package com.evtevan.navigation.util;

import java.util.concurrent.TimeUnit;

/**
 * Checks a track's timestamp against the current time.
 */
public class ExpiryChecker {

	private static final long maxAgeMillis = TimeUnit.DAYS.toMillis(7);

	/**
	 * Compares the track's timestamp with the current time.
	 *
	 * @param trackStatus   current status of the track. Only statuses 1 and 2 are checked,
	 *                      any other status yields false.
	 * @param updateTimestamp Can be timestamp of last update or timestamp of creation, in seconds.
	 *                        Null or empty yields false.
	 * @param currentTimeMillis current time
	 * @param anonymous     for status 2, moves the timestamp seven days later
	 *
	 * @return true if the (possibly moved) timestamp is later than the current time, false otherwise.
	 */
	public static boolean isExpired(int trackStatus, String updateTimestamp,
									long currentTimeMillis, boolean anonymous) {
		// Only statuses 1 and 2 with a non-empty timestamp get past this check. Long.parseLong
		// throws NumberFormatException on non-numeric text.
		if (trackStatus != 1 && trackStatus != 2 ||
				updateTimestamp == null || updateTimestamp.equals("")) {
			return false;
		}
		long updateTimestampMillis = TimeUnit.SECONDS.toMillis(Long.parseLong(updateTimestamp));
		// Example: status 2, anonymous, timestamp "1000" gives 1,000,000 + 604,800,000 =
		// 605,800,000 ms.
		if (trackStatus == 2 && anonymous) {
			updateTimestampMillis += maxAgeMillis;
		}
		return updateTimestampMillis > currentTimeMillis;
	}
}
