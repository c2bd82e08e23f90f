/*
 * Carries the reply to using a route: a status, the encoded path from "path" and a RouteWaypoint
 * from "route"; other keys are dropped.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evtevan.navigation.objects.RouteWaypoint;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UseResponse {

    @JsonProperty
    String status;

    /**
     * Stays as the raw encoded string; nothing here decodes it.
     */
    @JsonProperty("path")
    String encodedPath;

    /**
     * Null when the reply has no "route" key.
     */
    @JsonProperty("route")
    RouteWaypoint route;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEncodedPath() {
        return encodedPath;
    }

    public void setEncodedPath(String encodedPath) {
        this.encodedPath = encodedPath;
    }

    public RouteWaypoint getRoute() {
        return route;
    }

    public void setRoute(RouteWaypoint route) {
        this.route = route;
    }
}
