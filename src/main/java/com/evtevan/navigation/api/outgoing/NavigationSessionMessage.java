package com.evtevan.navigation.api.outgoing;

import com.evtevan.navigation.objects.SessionLog;

import org.springframework.util.LinkedMultiValueMap;

public class NavigationSessionMessage extends LinkedMultiValueMap<String, String> {

	public NavigationSessionMessage(SessionLog session, String logString) {
		super();

		// Append elements we want to send
		add("route", String.valueOf(session.getRouteID()));
		add("startedOn", String.valueOf(session.getStartedOn()));
		add("mode", String.valueOf(session.getMode()));

		// A null or empty log is left out entirely rather than sent as an empty field.
		if (logString != null && !logString.equals("")) {
			// Only add the log if one was provided
			add("log", logString);
		}
	}
}
