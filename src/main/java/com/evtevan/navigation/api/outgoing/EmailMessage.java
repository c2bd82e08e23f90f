package com.evtevan.navigation.api.outgoing;

import i.b.a.f_2;

/**
 * Each entry goes in through add() and is sent under the key "email".
 */
public class EmailMessage extends f_2<String, String> {

	public EmailMessage(String email) {
		super();

		// Append elements we want to send
		add("email", email);
	}
}
