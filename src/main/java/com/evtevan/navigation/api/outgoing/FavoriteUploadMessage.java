package com.evtevan.navigation.api.outgoing;

import i.b.a.f_2;

public class FavoriteUploadMessage extends f_2<String, String> {

	/**
	 * Same fields as an update but with a creation time, and no favourite id, since none exists
	 * yet.
	 */
	public FavoriteUploadMessage(String name, double latitude, double longitude, long created, long updated) {
		super();

		// Append elements we want to send
		add("name", String.valueOf(name));
		add("latitude", String.valueOf(latitude));
		add("longitude", String.valueOf(longitude));
		add("created", String.valueOf(created));
		add("updated", String.valueOf(updated));
	}
}
