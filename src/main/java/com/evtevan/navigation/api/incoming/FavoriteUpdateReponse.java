/*
 * Carries the reply to a favorite update: a status string and, when the server sends one, the
 * favorite object under "favorite". Keys the class does not declare are skipped on decoding.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evtevan.navigation.objects.Favorite;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FavoriteUpdateReponse {

    @JsonProperty(value = "status")
    String status;

    /**
     * Marked optional, so a reply without it leaves this null; check before use.
     */
    @JsonProperty(value = "favorite", required = false)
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
