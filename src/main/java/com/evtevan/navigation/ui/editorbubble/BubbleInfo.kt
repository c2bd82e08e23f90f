/*
 * Carries a bubble's displayed text; description may be left null.
 */
package com.evtevan.navigation.ui.editorbubble

data class BubbleInfo(
    val name: String,
    val coords: String,
    val description: String? = null
)
