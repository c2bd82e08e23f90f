/*
 * Bundles the optional click callbacks for a bubble. Every field defaults to null, so callers pass
 * only the actions they support, and a null action hides its button.
 */
package com.evtevan.navigation.ui.editorbubble

data class BubbleActions(
    val previous: (() -> Unit)? = null,
    val next: (() -> Unit)? = null,
    val edit: (() -> Unit)? = null,
    val favorite: (() -> Unit)? = null,
    val zoom: (() -> Unit)? = null,
    val delete: (() -> Unit)? = null,
    val add: (() -> Unit)? = null,
    val move: (() -> Unit)? = null,
    val close: (() -> Unit)? = null,
    val color: (() -> Unit)? = null,
    val note: (() -> Unit)? = null
)
