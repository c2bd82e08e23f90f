/*
 * Carries a single track fetched from the server plus a status; keys not listed are ignored on
 * decoding.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evtevan.navigation.objects.TrackServer;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackResponse implements Serializable {
    @JsonProperty
    String status;

    /**
     * Java serialization of this object also writes the track, so a non-null track needs
     * TrackServer to be Serializable.
     */
    @JsonProperty
    TrackServer track;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public TrackServer getTrack() {
        return track;
    }

    public void setTrack(TrackServer track) {
        this.track = track;
    }
}
