/*
 * Carries a navigation session reply: a status plus an optional route ID, log text and mode
 * ordinal. The class has no @JsonIgnoreProperties, so an unknown key fails decoding unless the
 * mapper allows it.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.evtevan.navigation.objects.Route;

public class NavigationSessionResponse {

    @JsonProperty
    String status;

    @JsonProperty(required = false)
    int route;

    @JsonProperty(required = false)
    String log;

    @JsonProperty(required = false)
    int mode;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getRouteID() {
        return route;
    }

    public void setRouteID(int routeID) {
        this.route = routeID;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    /**
     * Maps the ordinal back to Route.Mode: 0 gives the first constant, which is also the result
     * when "mode" is absent. A negative value or one past the last constant throws
     * ArrayIndexOutOfBoundsException.
     */
    public Route.Mode getMode() {
        return Route.Mode.values()[mode];
    }

    public void setMode(Route.Mode mode) {
        this.mode = mode.ordinal();
    }


}
