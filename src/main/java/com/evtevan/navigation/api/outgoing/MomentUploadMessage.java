package com.evtevan.navigation.api.outgoing;

import android.util.Log;

import org.springframework.util.LinkedMultiValueMap;

public class MomentUploadMessage extends LinkedMultiValueMap<String, String> {

	/**
	 * Create a new object to contain data for uploading a moment along with all its required fields in the correct order.
	 *
	 * @param trackId     id of the track to associate with
	 * @param action      short name of the moment
	 * @param moment      image data to upload
	 * @param createdOn   created time for this moment
	 * @param description text description of the moment
	 * @param lat         latitude location of the moment
	 * @param lng         longitude location of the moment
	 */
	public MomentUploadMessage(int trackId, String action, String moment, Long createdOn, String description, Double lat, Double lng) {
		// Boxed arguments go through String.valueOf, so a null createdOn, lat or lng is sent as
		// "null".
		super();

		// Append elements we want to send in the correct order
		add("name", action);
		add("track", String.valueOf(trackId));
		add("created_on", String.valueOf(createdOn));
		add("description", description);
		add("latitude", String.valueOf(lat));
		add("longitude", String.valueOf(lng));

		// Logged before "moment" is added, so the image data stays out of the log.
		Log.i("MomentUploadMessage", "Moment upload: " + this.toString());

		// Add moment image data after logging the other fields
		add("moment", moment);
	}
}
