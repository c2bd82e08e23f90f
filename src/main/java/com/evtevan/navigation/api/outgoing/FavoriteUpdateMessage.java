/*
 * Builds the form body for updating a saved favorite, each field as one string value; a null name
 * is sent as the text "null" through String.valueOf.
 */
package com.evtevan.navigation.api.outgoing;

import org.springframework.util.LinkedMultiValueMap;

public class FavoriteUpdateMessage extends LinkedMultiValueMap<String, String> {

	public FavoriteUpdateMessage(int favoriteId, String name, double latitude, double longitude, long updated) {
		super();

		// Append elements we want to send
		add("favorite", String.valueOf(favoriteId));
		add("name", String.valueOf(name));
		add("latitude", String.valueOf(latitude));
		add("longitude", String.valueOf(longitude));
		add("updated", String.valueOf(updated));
	}
}
