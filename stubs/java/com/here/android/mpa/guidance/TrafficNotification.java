// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): traffic on the route that may cause a
// reroute. The stand-in has no traffic, so there are none.
package com.here.android.mpa.guidance;

public class TrafficNotification {
}
