package com.evtevan.navigation.api.outgoing;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evtevan.navigation.objects.Trackpoint;

import org.springframework.util.LinkedMultiValueMap;

import java.util.List;

public class TrackUploadMessage extends LinkedMultiValueMap<String, String> {
	private static final String TAG = "TrackUploadMessage";

	/**
	 * Create a new object to contain data for uploading a track along with all its required fields in the correct order.
	 *
	 * @param name         name of the track
	 * @param id           id of the route the track was navigated on, -1 if none
	 * @param logs         trackpoint info
	 * @param privacy      privacy of the track
	 * @param mode         transport mode
	 * @param recommended  is the track recommended by the user
	 * @param created_on   locally created time for this track
	 * @param updated_on   locally updated time for this track
	 * @throws JsonProcessingException if object mapping the trackpoints fails
	 */
	public TrackUploadMessage(String name, int id, List<Trackpoint> logs, int privacy, int mode, int recommended,
								Long created_on, Long updated_on) throws JsonProcessingException {

		// Field order follows the javadoc's "correct order"; keep new fields in sequence.
		super();

		// Append elements we want to send in the correct order
		add("name", name);

		// Only add route id if provided
		if (id != -1)
			add("route", String.valueOf(id));
		add("privacy", String.valueOf(privacy));

		// Serialisation failures surface as JsonProcessingException from the constructor, and no
		// message is built.
		ObjectMapper map = new ObjectMapper();
		// The pretty printer adds line breaks and indentation to the trackpoints text; an empty
		// list becomes "[ ]".
		String trackpoints = map.writer().withDefaultPrettyPrinter().writeValueAsString(logs);
		add("trackpoints", trackpoints);

		add("mode", String.valueOf(mode));
		add("recommended", String.valueOf(recommended));

		// Null timestamps are sent as the text "null".
		add("createdOn", String.valueOf(created_on));
		add("lastUpdated", String.valueOf(updated_on));
		// The log line includes the full serialised trackpoints.
		Log.d(TAG, this.toString());
	}
}
