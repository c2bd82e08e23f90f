/*
 * Holds two flags that say whether undo and redo are available.
 */
package com.evtevan.navigation.editor.mvp.view

data class HistoryVisibility(val undo: Boolean, val redo: Boolean)
