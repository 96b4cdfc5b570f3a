/*
 * Holds a value from f, computed once at construction and then recomputed on the given Timer every
 * mills ms, with the first rerun after one full period; each run passes the old and new value to
 * the listener list.
 */
package welmevia.shared.kotlin

import java.util.Timer
import java.util.TimerTask

class TimedCalc<T>(val timer: Timer, val mills: Long, private val f: () -> T) : ObservableVal<T> {
    private val listeners = ObserverList<T>()
    /**
     * Volatile so reads of value on other threads see the timer thread's latest write.
     */
    @Volatile private var _value: T = f()
    private var task: TimerTask? = null

    init {
        reset()
    }

    // Replaces any running task with one that recomputes the value every `mills` ms
    private fun reset() {
        task?.cancel()
        val t = object : TimerTask() {
            override fun run() {
                val last = _value
                _value = f()
                listeners.notify(last, _value)
            }
        }
        task = t
        timer.scheduleAtFixedRate(t, mills, mills)
    }

    fun cancel() {
        task?.cancel()
    }

    override val value: T
        get() = _value

    override fun onChange(f: (T, T) -> Unit) {
        listeners.add(f)
    }
}
