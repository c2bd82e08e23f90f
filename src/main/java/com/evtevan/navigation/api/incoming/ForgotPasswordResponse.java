/*
 * Reads only the status field of a server answer; any other field is skipped instead of failing
 * the parse.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ForgotPasswordResponse {

    @JsonProperty
    String status;

    public String getStatus() {
        return status;
    }
}
