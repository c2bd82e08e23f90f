/*
 * Lists five navigation tabs; declaration order fixes each constant's ordinal.
 */
package com.evtevan.navigation.editor.mvp.view

enum class NavTab {
    MAP,
    WAYPOINTS_LIST,
    SEARCH,
    FAVORITES_LIST,
    SETTINGS
}
