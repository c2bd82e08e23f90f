package com.evtevan.navigation

/**
 * The name the editor, the routes sheet and the routes list use for the view ids, R.id.
 */
typealias ViewIds = R.id
