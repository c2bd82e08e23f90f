/*
 * Carries the user status reply: a status, the user ID under the "ID" key, nav status from
 * "navstatus", a recurring flag, the licence end string from "ending" and an error text. Unknown
 * keys are skipped.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request user status API response
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserStatusResponse {

    @JsonProperty
    String status;

    @JsonProperty
    int ID;

    @JsonProperty("navstatus")
    int navStatus;

    @JsonProperty
    boolean recurring;

    @JsonProperty
    String ending;

    /**
     * Null unless the server reports an error.
     */
    @JsonProperty
    String error;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Reads the field filled from the "ID" key; it returns 0 when the key is absent.
     */
    public int getUserID() {
        return ID;
    }

    public void setUserID(int userID) {
        this.ID = userID;
    }

    public int getNavStatus() {
        return navStatus;
    }

    public void setNavStatus(int navStatus) {
        this.navStatus = navStatus;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    public String getEnding() {
        return ending;
    }

    public void setEnding(String ending) {
        this.ending = ending;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
