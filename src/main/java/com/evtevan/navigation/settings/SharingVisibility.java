/*
 * Maps each sharing visibility choice to the string resource of its label. The default branch
 * throws only for a constant without a case.
 */
package com.evtevan.navigation.settings;

import com.evtevan.navigation.R;

public enum SharingVisibility {

	PUBLIC,

	FRIENDS,

	JUST_ME;

	public int getLabelRes() {
		switch (this) {
		case PUBLIC:
			return R.string.sharing_public;
		case FRIENDS:
			return R.string.sharing_friends;
		case JUST_ME:
			return R.string.sharing_just_me;
		default:
			throw new IllegalArgumentException("String resource for " + this + " not found");
		}
	}
}
