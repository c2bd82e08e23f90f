/*
 * A route decoded from server JSON with its UserID, which always reports itself as not downloaded.
 */
package com.evtevan.navigation.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RouteServer extends Route {
    @JsonProperty("UserID") int userID;

    @Override
    public boolean isDownloaded() {
        return false;
    }
}
