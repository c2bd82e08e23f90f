package com.evtevan.navigation.api.outgoing;

import i.b.a.f_2;

public class RegisterMessage extends f_2<String, String> {

	public RegisterMessage(String displayname, String email, String password, String lang, String country, boolean updates) {
		super();

		// Append elements we want to send
		add("displayname", displayname);
		add("email", email);
		add("password", password);
		add("lang", lang);
		add("country", country);
		// The boolean is sent as the text "true" or "false".
		add("news", String.valueOf(updates));
	}
}
