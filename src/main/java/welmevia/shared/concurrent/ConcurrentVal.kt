/*
 * Adds to Val blocking waits for the next value or a given one, untimed or timed.
 */
package welmevia.shared.concurrent

import welmevia.shared.kotlin.Val
import java.util.concurrent.TimeUnit

interface ConcurrentVal<T> : Val<T> {

    fun waitForValue() : T

    fun waitFor(check: T)

    fun waitForQuiet(check: T) : Boolean

    fun waitFor(time: Long, timeUnit: TimeUnit, check: T): Boolean

}
