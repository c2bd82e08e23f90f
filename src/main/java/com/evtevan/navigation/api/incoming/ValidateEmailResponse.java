/*
 * Carries the reply to an email validation: a status and, optionally, an integer error code with a
 * message. The class has no @JsonIgnoreProperties, so an unknown key fails decoding unless the
 * mapper allows it.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ValidateEmailResponse {

    @JsonProperty
    String status;

    /**
     * Left at 0 when the reply omits it.
     */
    @JsonProperty(required = false)
    int error;

    @JsonProperty(required = false)
    String errormsg;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }
}
