/*
 * Track as returned by the server API, read by Jackson together with an optional list of its
 * trackpoints. It has no local database row: getLocalID and setContent throw
 * UnsupportedOperationException. The downloaded and uploaded flags are always false, so
 * Track.toContentValues writes both as 0.
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class TrackServer extends Track implements Serializable
{
    @Override
    public int getLocalID()
    {
        throw new UnsupportedOperationException("A server object has no local ID");
    }

    @Override
    public boolean isDownloaded()
    {
        return false;
    }

    @Override
    public boolean isRecommended()
    {
        return this.recommended == 1;
    }

    /**
     * Delegates to isDownloaded, so this is always false as well.
     */
    @Override
    public boolean isUploaded()
    {
        return isDownloaded();
    }

    @Override
    public void setContent(ContentValues content)
    {
        throw new UnsupportedOperationException("A server object cannot have it's contents set");
    }

    /**
     * Marked not required, so JSON without trackpoints leaves this null rather than an empty list.
     */
    @JsonProperty(required = false)
    List<TrackpointServer> trackpoints;

    public List<TrackpointServer> getTrackpoints() {
        return trackpoints;
    }

    public void setTrackpoints(List<TrackpointServer> trackpoints) {
        this.trackpoints = trackpoints;
    }

    @Override
    public String toString()
    {
        return "TrackServer{" +
                "trackpoints=" + trackpoints +
                "} " + super.toString();
    }
}
