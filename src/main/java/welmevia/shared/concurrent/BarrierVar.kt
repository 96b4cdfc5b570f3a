/*
 * Setting the value unblocks the barrier for readers. waitFor checks the predicate against the raw
 * value and awaits the barrier between failed checks.
 */
package welmevia.shared.concurrent

import welmevia.shared.kotlin.Var

class BarrierVar<T>(def: T): Var<T> {
    private var _value = def
    val barrier = AtomicBarrier()

    // reads wait until a value has been set
    init {
        barrier.block()
    }

    override var value: T
        get() {
            barrier.await()
            return _value
        }
        set(input) {
            _value = input
            barrier.unblock()
        }

    fun waitFor(f: (T) -> Boolean) {
        while (!f(_value)) {
            barrier.await()
        }
    }
}
