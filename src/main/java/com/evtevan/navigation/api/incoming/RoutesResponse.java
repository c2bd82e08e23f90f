/*
 * Carries a list of routes from the server as RouteServer objects, plus a status. Jackson decodes
 * it and ignores unlisted keys.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evtevan.navigation.objects.RouteServer;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RoutesResponse {

    @JsonProperty
    String status;

    /**
     * Null, not empty, when the "routes" key is missing.
     */
    @JsonProperty
    List<RouteServer> routes;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<RouteServer> getRoutes() {
        return routes;
    }

    public void setRoutes(List<RouteServer> routes) {
        this.routes = routes;
    }
}
