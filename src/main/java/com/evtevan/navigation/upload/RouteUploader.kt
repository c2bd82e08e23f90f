package com.evtevan.navigation.upload

import com.evtevan.navigation.api.outgoing.PutRouteMessage
import com.evtevan.navigation.objects.RouteLocal

/**
 * Sends a local route with its waypoints to the server. A route the server already has keeps its
 * ID there; a new one gets the ID the server answers, stored with the route.
 */
object RouteUploader {

    fun uploadRoute(jobService: JobService, route: RouteLocal?) {
        if (route == null) {
            throw RuntimeException("Local DB null route")
        }

        val waypoints = jobService.database.getWaypointsByRouteId(route.id)
        val response = jobService.api.putRoute(PutRouteMessage(route, waypoints))

        // With a null response (the error handler took the failure) nothing changes.
        if (response != null) {
            if (response.status != "success") {
                throw RuntimeException(response.status + ", " + response.error)
            }
            route.serverID = response.route
            route.hasLocalChanges = false
            jobService.database.updateRoute(route)
        }
    }
}
