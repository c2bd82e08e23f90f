package com.evtevan.navigation.ian.controllers.navigation.routewaypoints;

/**
 * Navigation configuration object that represents that routing should start at the beginning
 * of the route.
 */
public class NavigationStartBeginningOfRoute extends NavigationStartLocation {

    /**
     * Index 0 is fixed, so routing always starts at the first route point.
     */
    public NavigationStartBeginningOfRoute() {
        super(0);
    }

    @Override
    public String toString() {
        return "NavigationStartBeginningOfRoute{}";
    }
}
