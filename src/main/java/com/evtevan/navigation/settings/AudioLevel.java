package com.evtevan.navigation.settings;

import com.evtevan.navigation.R;

public enum AudioLevel {

	/**
	 * Voice levels are on it's maximum
	 */
	LOUDER,

	/**
	 * Voice levels are on it's moderate level
	 */
	NORMAL,

	/**
	 * Voice levels are on it's minimum except mute
	 */
	SOFTER,

	/**
	 * Voice commands are muted
	 */
	MUTED;

	/**
	 * Volumes lie in 0..1 and drop by 0.25 per level, e.g. NORMAL is 0.75. MUTED alone gives 0.
	 */
	public float getVolume() {
		switch (this) {
		case LOUDER:
			return 1f;
		case NORMAL:
			return .75f;
		case SOFTER:
			return .5f;
		case MUTED:
			return 0f;
		default:
			throw new IllegalArgumentException("Value for " + this + " not found");
		}
	}

	/**
	 * Each constant needs a case, or the default throws.
	 */
	public int getLabelRes() {
		switch (this) {
		case LOUDER:
			return R.string.navigation_audio_level_louder;
		case NORMAL:
			return R.string.navigation_audio_level_normal;
		case SOFTER:
			return R.string.navigation_audio_level_softer;
		case MUTED:
			return R.string.navigation_audio_level_muted;
		default:
			throw new IllegalArgumentException("String resource for " + this + " not found");
		}
	}
}
