// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): how traffic weighs on routing. The
// stand-in has no traffic, so the mode changes no route.
package com.here.android.mpa.routing;

public class DynamicPenalty {
    public void setTrafficPenaltyMode(Route.TrafficPenaltyMode mode) {
    }
}
