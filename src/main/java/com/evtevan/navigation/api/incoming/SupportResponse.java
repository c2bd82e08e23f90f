/*
 * Reads a server answer's status and url; other fields are skipped, and either value stays null
 * when absent.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SupportResponse {

    @JsonProperty
    String status;

    @JsonProperty
    String url;

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }
}
