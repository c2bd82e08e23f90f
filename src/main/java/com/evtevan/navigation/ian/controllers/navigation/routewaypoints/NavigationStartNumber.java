package com.evtevan.navigation.ian.controllers.navigation.routewaypoints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Navigation configuration object that represents that routing should start at the route point
 * the user picked by number; the index is that number minus one.
 */
public class NavigationStartNumber extends NavigationStartLocation {

    @JsonCreator
    public NavigationStartNumber(@JsonProperty("index") int index) {
        super(index);
    }

    @Override
    public String toString() {
        return "NavigationStartNumber{index=" + index + '}';
    }
}
