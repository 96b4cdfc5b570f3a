/*
 * Measures elapsed milliseconds across pause and resume cycles. stop folds the running span into
 * pastTime, and time adds any current span to that total.
 */
package welmevia.shared

import welmevia.shared.kotlin.ObservableVal

class Timer {
    private var startTime = 0L
    private var pastTime = 0L

    fun start() {
        // Starting a running timer keeps its running span.
        if (startTime == 0L) startTime = System.currentTimeMillis()
    }

    fun stop() {
        pastTime += runtime
        startTime = 0
    }

    fun reset() {
        pastTime = 0
        startTime = 0
    }

    /**
     * A startTime of 0 marks the timer as stopped. For example, start at 1000 and stop at 1500
     * leave pastTime 500 and runtime 0.
     */
    private val runtime: Long
        get() = if (startTime > 0) System.currentTimeMillis() - startTime else 0

    val time: Long
        get() = pastTime + runtime

    fun bindPause(value: ObservableVal<Boolean>) = apply {
        value.onChange { _, cur ->
            if (cur) stop() else start()
        }
    }
}
