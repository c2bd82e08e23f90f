/*
 * Carries the server's list of tracks as TrackServer objects alongside a status, with Jackson
 * ignoring keys the class does not list.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evtevan.navigation.objects.TrackServer;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackListResponse {

    @JsonProperty
    String status;

    /**
     * Left null when the reply holds no "tracks" key, so check before iterating.
     */
    @JsonProperty
    List<TrackServer> tracks;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<TrackServer> getTracks() {
        return tracks;
    }

    public void setTracks(List<TrackServer> tracks) {
        this.tracks = tracks;
    }
}
