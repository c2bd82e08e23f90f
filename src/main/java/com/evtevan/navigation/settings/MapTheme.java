package com.evtevan.navigation.settings;

import com.evtevan.navigation.R;

public enum MapTheme {

	/**
	 * Map theme automatically changes between day and night
	 */
	AUTO,

	/**
	 * Map certainly should use Day theme
	 */
	ALWAYS_DAY,

	/**
	 * Map certainly should use Night theme
	 */
	ALWAYS_NIGHT;

	/**
	 * A new theme constant needs a case here, or this method throws IllegalArgumentException.
	 */
	public int getLabelRes() {
		switch (this) {
		case AUTO:
			return R.string.settings_map_theme_auto;
		case ALWAYS_DAY:
			return R.string.settings_map_theme_day;
		case ALWAYS_NIGHT:
			return R.string.settings_map_theme_night;
		default:
			throw new IllegalArgumentException("String resource for " + this + " not found");
		}
	}
}
