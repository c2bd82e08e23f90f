// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): how traffic weighs on routing. The
// stand-in has no traffic, so the mode is kept but changes no route.
package com.here.android.mpa.routing;

public class DynamicPenalty {
    private Route.TrafficPenaltyMode trafficPenaltyMode = Route.TrafficPenaltyMode.DISABLED;

    public void setTrafficPenaltyMode(Route.TrafficPenaltyMode mode) {
        trafficPenaltyMode = mode;
    }

    public Route.TrafficPenaltyMode getTrafficPenaltyMode() {
        return trafficPenaltyMode;
    }
}
