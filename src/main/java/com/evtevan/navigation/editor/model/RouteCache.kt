/*
 * Holds a route's computed distance and time, both zero until set.
 */
package com.evtevan.navigation.editor.model

data class RouteCache(
    val distance: Double = 0.0,
    val time: Double = 0.0
)
