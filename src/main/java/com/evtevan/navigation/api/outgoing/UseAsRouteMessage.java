/*
 * Form map naming a track, a user and a name; both ids are sent as decimal text.
 */
package com.evtevan.navigation.api.outgoing;

import org.springframework.util.LinkedMultiValueMap;

public class UseAsRouteMessage extends LinkedMultiValueMap<String, String> {

	public UseAsRouteMessage(int trackId, int userId, String name) {
		super();

		// Append elements we want to send
		add("track", String.valueOf(trackId));
		add("user", String.valueOf(userId));
		add("name", name);
	}
}
