/*
 * Route transform that returns its argument unchanged; transformRoute's default action.
 */
package com.evtevan.navigation.editor.actions

import com.evtevan.navigation.editor.model.RouteState

internal object IdentityRouteFunction : (RouteState) -> RouteState {
    override fun invoke(p1: RouteState) = p1
}
