/*
 * Carries the reply to a track upload: a status, optional "updated" and "error" strings, and the
 * server's track ID read from the "track" key.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackUploadResponse {

    @JsonProperty
    String status;

    @JsonProperty(required = false)
    String updated;

    @JsonProperty(required = false)
    String error;

    /**
     * Becomes 0 when the reply has no "track" key, which callers cannot tell apart from an ID of
     * 0.
     */
    @JsonProperty("track")
    int serverTrackID;

    public int getServerTrackID() {
        return serverTrackID;
    }

    public void setServerTrackID(int serverTrackID) {
        this.serverTrackID = serverTrackID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
