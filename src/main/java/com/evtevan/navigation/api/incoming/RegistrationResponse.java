/*
 * Carries the registration reply: a status, an integer error code and message, and the user's ID,
 * token, nav status, licence end date and renewal flag. Keys match the field names except
 * "recurring", which fills licenseIsRecurring; unlisted keys are skipped.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationResponse {
    @JsonProperty
    String status;

    /**
     * The error code and errormsg have no getters or setters here. Jackson fills them through the
     * fields, and code outside this package cannot read them.
     */
    @JsonProperty
    int error;

    @JsonProperty
    String errormsg;

    @JsonProperty
    int ID;

    @JsonProperty
    String token;

    @JsonProperty
    int navstatus;

    @JsonProperty("recurring")
    boolean licenseIsRecurring;

    @JsonProperty
    String ending;

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public int getNavStatus() {
        return navstatus;
    }

    public int getID() {
        return ID;
    }

    public String getLicenseEndDate() {
        return ending;
    }

    public boolean isLicenseRecurring() {
        return licenseIsRecurring;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setNavStatus(int navstatus) {
        this.navstatus = navstatus;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setLicenseEndDate(String endDate) {
        this.ending = endDate;
    }

    public void setLicenseRecurring(boolean licenseIsRecurring) {
        this.licenseIsRecurring = licenseIsRecurring;
    }
}
