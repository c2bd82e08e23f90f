package com.evtevan.navigation.ian.controllers.navigation.routewaypoints;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Where navigation of a waypoint route starts: the index of the first route point to go to. It is
 * stored with the method, together with its class, so a restored method starts the same way.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class NavigationStartLocation {

    @JsonProperty
    int index;

    public NavigationStartLocation(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
