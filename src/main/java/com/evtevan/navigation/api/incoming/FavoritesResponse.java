/*
 * Carries the reply that lists favorites, decoded by Jackson into a status and a list.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evtevan.navigation.objects.Favorite;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FavoritesResponse {

    /**
     * Neither field is annotated, so Jackson binds "status" and "favorites" through the public
     * setters below; an absent key leaves the field null.
     */
    String status;
    List<Favorite> favorites;

    public List<Favorite> getFavorites() {
        return favorites;
    }

    public String getStatus() {
        return status;
    }

    public void setFavorites(List<Favorite> favorites) {
        this.favorites = favorites;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
