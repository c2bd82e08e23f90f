/*
 * Carries the login reply: status, user ID, session token, an integer nav status, and licence
 * details such as the end date, whether the licence renews and whether a trial was just activated.
 * Jackson maps each field from the JSON key named in its annotation, or from the field name where
 * none is given, and drops keys the class does not list.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {

    @JsonProperty
    String status;

    /**
     * Read from the "ID" key; it stays 0 when the key is absent, as do the other int fields.
     */
    @JsonProperty
    int ID;

    @JsonProperty("navstatus")
    int navStatus;

    @JsonProperty("token")
    String token;

    @JsonProperty("trialactivated")
    boolean justActivatedTrial;

    @JsonProperty("recurring")
    boolean licenseIsRecurring;

    /**
     * Kept as the raw string from "ending"; no date parsing happens here.
     */
    @JsonProperty("ending")
    String licenseEndDate;

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public int getNavStatus() {
        return navStatus;
    }

    public int getID() {
        return ID;
    }

    public boolean hasJustActivatedTrial() {
        return justActivatedTrial;
    }

    public String getLicenseEndDate() {
        return licenseEndDate;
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

    public void setNavStatus(int navStatus) {
        this.navStatus = navStatus;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setJustActivatedTrial(boolean justActivatedTrial) {
        this.justActivatedTrial = justActivatedTrial;
    }

    public void setLicenseEndDate(String licenseEndDate) {
        this.licenseEndDate = licenseEndDate;
    }

    public void setLicenseRecurring(boolean licenseIsRecurring) {
        this.licenseIsRecurring = licenseIsRecurring;
    }
}
