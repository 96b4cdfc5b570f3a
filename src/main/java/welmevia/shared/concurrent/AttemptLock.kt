/*
 * Runs a block only when the flag is free and returns false instead of waiting. finally clears the
 * flag even if the block throws.
 */
package welmevia.shared.concurrent

import java.util.concurrent.atomic.AtomicBoolean

class AttemptLock {

    private val lock = AtomicBoolean(false)

    fun use(f: () -> Unit): Boolean {
        return if (lock.compareAndSet(false, true)) {
            try {
                f()
            } finally {
                lock.set(false)
            }
            true
        } else false
    }
}
