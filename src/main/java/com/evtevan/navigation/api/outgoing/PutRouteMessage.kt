/*
 * Builds the form fields for uploading a route as a multi-value map of strings. Plain fields are
 * sent as their string form, and the avoid flags are packed into a small JSON object. Waypoints
 * are serialised into a JSON array string. The finished map is logged.
 */
package com.evtevan.navigation.api.outgoing

import android.util.Log

import com.evtevan.navigation.objects.Route
import com.evtevan.navigation.objects.Waypoint

import org.springframework.util.LinkedMultiValueMap

import org.json.JSONArray
import org.json.JSONObject

import java.util.concurrent.TimeUnit

class PutRouteMessage(route: Route, waypoints: List<Waypoint>) : LinkedMultiValueMap<String, String>() {
    init {
        // A route with no server ID sends no "ID" field at all.
        if (route.serverID != null)
            add("ID", route.serverID.toString())
        add("name", route.name)
        add("description", route.description)
        // Mode is sent as the enum ordinal, so reordering the enum's constants changes the value
        // sent.
        add("mode", route.modeEnum.ordinal.toString())

        // The avoid names follow the order of these checks. For example, avoidTollroads and
        // avoidTunnels both true gives {"Avoid":"tollroad;tunnel"}, and no flags set gives an
        // empty Avoid string.
        val avoids = ArrayList<String>()
        if (route.prefs.avoid.avoidTollroads)
            avoids.add("tollroad")
        if (route.prefs.avoid.avoidHighways)
            avoids.add("motorway")
        if (route.prefs.avoid.avoidFerries)
            avoids.add("boatFerry")
        if (route.prefs.avoid.avoidDirtRoads)
            avoids.add("dirtRoad")
        if (route.prefs.avoid.avoidTunnels)
            avoids.add("tunnel")

        add("prefs", JSONObject().put("Avoid", avoids.joinToString(";")).toString())

        add("waypoints", JSONArray(waypoints.map {
            JSONObject().put("Name", it.name).put("Latitude", it.latitude).put("Longitude", it.longitude).put("Order", it.order)
                .put("Color", it.color.asString).put("Note", it.note).put("ViaWaypoint", it.jsonViaPunt)
        }).toString())



        add("duration", route.duration.toString())
        add("distance", route.distance.toString())
        add("lastUpdated", route.lastUpdated.toString())
        // With no createdOn, the current time is used, converted from milliseconds to seconds.
        add("createdOn", (route.createdOn ?: TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())).toString())
        add("privacy", route.privacy.toString())
        Log.i("PutRouteMessage", this.toString())
    }
}
