package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Same answer as GenericResponse: a status and, on failure, an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MomentUploadResponse extends GenericResponse {
}
