/*
 * Maps each distance unit setting to label string resources. KILOMETERS covers meters and
 * kilometers, while MILES_FT and MILES_YD share the mile and speed labels and differ only in their
 * small unit (feet or yards) and their long label.
 */
package com.evtevan.navigation.settings;

import com.evtevan.navigation.R;

public enum DistanceUnit {

	KILOMETERS, MILES_FT, MILES_YD;

	/**
	 * Label for the small unit of short distances, so MILES_YD gives the yard label and KILOMETERS
	 * the meter label.
	 */
	public int getShortLabelRes() {
		switch (this) {
		case KILOMETERS:
			return R.string.unit_meters;
		case MILES_FT:
			return R.string.unit_feet;
		case MILES_YD:
			return R.string.unit_yard;
		default:
			throw new IllegalArgumentException("String resource for " + this + " not found");
		}
	}

	public int getLabelRes() {
		switch (this) {
		case KILOMETERS:
			return R.string.unit_kilometers;
		case MILES_FT:
		case MILES_YD:
			return R.string.unit_miles;
		default:
			throw new IllegalArgumentException("String resource for " + this + " not found");
		}
	}

	public int getSpeedLabelRes() {
		switch (this) {
		case KILOMETERS:
			return R.string.unit_speed_kilometers;
		case MILES_FT:
		case MILES_YD:
			return R.string.unit_speed_miles;
		default:
			throw new IllegalArgumentException("String resource for " + this + " not found");
		}
	}

	/**
	 * Unlike getLabelRes and getSpeedLabelRes, this tells MILES_FT and MILES_YD apart.
	 */
	public int getLongLabelRes() {
		switch (this) {
		case KILOMETERS:
			return R.string.unit_kilometers;
		case MILES_FT:
			return R.string.unit_miles_ft;
		case MILES_YD:
			return R.string.unit_miles_yd;
		default:
			throw new IllegalArgumentException("String resource for " + this + " not found");
		}
	}
}
