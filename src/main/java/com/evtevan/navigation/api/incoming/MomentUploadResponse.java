package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MomentUploadResponse {

    @JsonProperty
    String status;

    @JsonProperty
    String error;

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }
}
