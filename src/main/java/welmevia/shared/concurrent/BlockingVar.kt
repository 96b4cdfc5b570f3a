/*
 * Holds a value that threads can assign, watch through listeners and block on until it is next set
 * or equals an expected value. Each assignment runs under the lock, tells listeners, then wakes
 * every waiter on the single condition; the waits compare again under that lock before awaiting.
 */
package welmevia.shared.concurrent

import welmevia.shared.kotlin.ObservableVar
import welmevia.shared.kotlin.ObserverList
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

open class BlockingVar<T>(init: T) : ConcurrentVal<T>, ObservableVar<T> {
    val listeners: ObserverList<T> = ObserverList()
    private val lock = ReentrantLock()
    private val condition: Condition = lock.newCondition()

    @Volatile override var value: T = init
        set(new) = lock.use { val old = field; field = new; listeners.notify(old, new); condition.signalAll() }

    override fun onChange(f: (old: T, new: T) -> Unit) {
        listeners.add(f)
    }

    fun notifyListeners() {
        listeners.notify(value, value)
    }

    override fun waitForValue(): T {
        lock.use {
            // Wakes on the next assignment of any value, even an equal one.
            condition.await()
        }
        return value
    }

    /**
     * Rechecks after every wake-up, since assignments of other values also signal. The check is
     * repeated under the lock, so an assignment just before the wait is not missed.
     */
    override fun waitFor(check: T) {
        while (value != check)
            lock.use {
                if (value != check) condition.await()
            }
    }

    override fun waitForQuiet(check: T): Boolean {
        return if (value != check) {
            lock.useQuiet {
                // An interrupt during the await yields false instead of an exception.
                if (value != check) condition.await()
            }
        } else
            true
    }

    override fun waitFor(time: Long, timeUnit: TimeUnit, check: T): Boolean {
        return if (value != check) {
            // Returns true once the lock is obtained in time, whatever the await then yields; the
            // await may take up to the full time again.
            return lock.use(time, timeUnit) {
                if (value != check) condition.await(time, timeUnit)
            }
        } else
            true
    }

    override fun toString(): String {
        return value.toString()
    }
}
