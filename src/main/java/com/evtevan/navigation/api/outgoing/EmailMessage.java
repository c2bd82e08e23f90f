package com.evtevan.navigation.api.outgoing;

import org.springframework.util.LinkedMultiValueMap;

/**
 * Each entry goes in through add() and is sent under the key "email".
 */
public class EmailMessage extends LinkedMultiValueMap<String, String> {

	public EmailMessage(String email) {
		super();

		// Append elements we want to send
		add("email", email);
	}
}
