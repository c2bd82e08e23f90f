/*
 * Builds the registration form map in insertion order; the updates flag is sent under the key
 * "news" as the text "true" or "false".
 */
package com.evtevan.navigation.api.outgoing;

import org.springframework.util.LinkedMultiValueMap;

public class RegisterMessage extends LinkedMultiValueMap<String, String> {

	public RegisterMessage(String displayname, String email, String password, String lang, String country, boolean updates) {
		super();

		// Append elements we want to send
		add("displayname", displayname);
		add("email", email);
		add("password", password);
		add("lang", lang);
		add("country", country);
		add("news", String.valueOf(updates));
	}
}
