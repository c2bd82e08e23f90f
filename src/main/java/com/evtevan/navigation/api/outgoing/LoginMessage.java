package com.evtevan.navigation.api.outgoing;

import org.springframework.util.LinkedMultiValueMap;

public class LoginMessage extends LinkedMultiValueMap<String, String> {

	/**
	 * Both values are added as given, so a null email or password is passed on to add() unchanged.
	 */
	public LoginMessage(String email, String password) {
		super();

		// Append elements we want to send
		add("email", email);
		add("password", password);
	}
}
