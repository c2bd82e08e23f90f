/*
 * Carries the reply to storing a route: status, an optional error text and the route number, held
 * in public fields with no accessors.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RoutePutResponse {

    @JsonProperty
    public String status;

    @JsonProperty(required = false)
    public String error;

    @JsonProperty
    public int route;


}
