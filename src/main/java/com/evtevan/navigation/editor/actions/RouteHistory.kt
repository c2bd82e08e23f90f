/*
 * Keeps an undo/redo list of route states and a pointer to the current one. push drops any redo
 * states after the pointer before appending; undo and redo move the pointer and pass that state to
 * controller.applyRoute. Each then tells the presenter which of undo and redo are available.
 */
package com.evtevan.navigation.editor.actions

import com.evtevan.navigation.editor.model.RouteState
import com.evtevan.navigation.editor.mvp.view.HistoryVisibility

class RouteHistory(
        private val controller: RouteCalculator,
        private val initialRoute: RouteState) {
    val history: ArrayList<RouteState> = arrayListOf(initialRoute.copy())
    var historyPointer: Int = 0
        private set

    val current: RouteState
        get() = history[historyPointer]

    private fun notifyNavigationState() {
        // Undo needs an earlier state and redo a later one; with a single state both are off.
        val undoEnabled = historyPointer > 0
        val redoEnabled = historyPointer < (history.size - 1)

        controller.presenter.setViewOptions(HistoryVisibility(undoEnabled, redoEnabled))
    }

    fun push(state: RouteState) {
        // Example: with states A, B, C and the pointer at 1, pushing D keeps A and B and gives A,
        // B, D with the pointer at 2.
        val kept = history.take(historyPointer + 1)
        history.clear()
        history.addAll(kept)
        historyPointer++
        history += state
        notifyNavigationState()
    }

    fun redo() {
        historyPointer++
        controller.applyRoute(true, current)
        notifyNavigationState()
    }

    fun undo() {
        if (historyPointer > 0) {
            historyPointer--
            controller.applyRoute(true, current)
        }
        notifyNavigationState()
    }

    /**
     * Overwrites the current step in place, without adding history or updating the buttons.
     */
    fun replaceCurrent(route: RouteState) {
        history[historyPointer] = route
    }
}
