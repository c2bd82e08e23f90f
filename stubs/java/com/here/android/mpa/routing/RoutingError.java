// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): outcome of a route calculation.
package com.here.android.mpa.routing;

public enum RoutingError {
    NONE,
    INVALID_OPERATION,
    NO_START_POINT,
    NO_END_POINT_CHECK_OPTIONS,
    GRAPH_DISCONNECTED,
    GRAPH_DISCONNECTED_CHECK_OPTIONS,
    CANNOT_DO_PEDESTRIAN,
    VIOLATES_OPTIONS,
    INSUFFICIENT_MAP_DATA,
    NETWORK_COMMUNICATION,
    NO_CONNECTIVITY,
    ROUTING_CANCELLED
}
