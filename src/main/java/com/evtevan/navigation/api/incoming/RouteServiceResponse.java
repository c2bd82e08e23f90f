/*
 * Holds a status and path from a route service reply, in fields readable only within this package.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RouteServiceResponse {

    @JsonProperty
    String status;

    @JsonProperty
    String path;
}
