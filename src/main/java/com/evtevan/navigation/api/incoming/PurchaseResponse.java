/*
 * Carries the reply to a purchase: status, licence end as a string, nav status from "navstatus", a
 * recurring flag and an error text. Jackson ignores unlisted keys when decoding it.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Purchase API response
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PurchaseResponse {

    @JsonProperty
    String status;

    @JsonProperty
    String ending;

    /**
     * Defaults to 0 when "navstatus" is missing.
     */
    @JsonProperty("navstatus")
    int navStatus;

    @JsonProperty
    boolean recurring;

    /**
     * Null unless the server sends an "error" key.
     */
    @JsonProperty
    String error;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEnding() {
        return ending;
    }

    public void setEnding(String ending) {
        this.ending = ending;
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

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
