/*
 * Treats true as blocked. await and awaitQuiet pass false to the inherited waiting calls.
 */
package welmevia.shared.concurrent

class AtomicBarrier(blocked: Boolean = true) : BlockingVar<Boolean>(blocked){
    fun await(){ waitFor(false) }
    fun awaitQuiet(): Boolean = waitForQuiet(false)
    fun isBlocked(): Boolean = value
    fun block() { value = true }
    fun unblock() { value = false }
}
