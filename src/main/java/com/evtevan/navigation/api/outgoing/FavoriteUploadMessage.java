/*
 * Builds the form body for uploading a new favorite, with its name, coordinates and both
 * timestamps as decimal text in insertion order.
 */
package com.evtevan.navigation.api.outgoing;

import org.springframework.util.LinkedMultiValueMap;

public class FavoriteUploadMessage extends LinkedMultiValueMap<String, String> {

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
