/*
 * Carries the reply to a favorite upload, binding "status" and the returned "favorite" object from
 * the JSON and ignoring any other key.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evtevan.navigation.objects.Favorite;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FavoriteUploadResponse {

    @JsonProperty
    String status;

    /**
     * Null when the reply holds no "favorite" key.
     */
    @JsonProperty
    Favorite favorite;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Favorite getFavorite() {
        return favorite;
    }

    public void setFavorite(Favorite favorite) {
        this.favorite = favorite;
    }
}
