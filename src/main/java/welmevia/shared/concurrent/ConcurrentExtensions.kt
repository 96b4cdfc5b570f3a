/*
 * Helpers that run blocks under a Lock, treat AtomicBoolean as a property, update a Var under its
 * monitor, and turn InterruptedException from BlockingQueue calls into null or false.
 */
package welmevia.shared.concurrent

import welmevia.shared.kotlin.Var
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Lock

inline fun Lock.use(f: () -> Unit) {
    lock()
    try {
        f.invoke()
    } finally {
        unlock()
    }
}

/**
 * lock() is not interruptible, so the catch covers an interrupt thrown from f; the finally
 * releases the lock first.
 */
inline fun Lock.useQuiet(f: () -> Unit): Boolean {
    return try {
        lock()
        try {
            f.invoke()
        } finally {
            unlock()
        }
        true
    } catch (ignore: InterruptedException) {
        false
    }
}

inline fun <T> Lock.take(f: () -> T): T {
    lock()
    try {
        return f()
    } finally {
        unlock()
    }
}

/**
 * False means the lock stayed busy for the whole time; an interrupt while waiting for it
 * propagates.
 */
inline fun Lock.use(time: Long, unit: TimeUnit, f: () -> Unit): Boolean {
    return if (tryLock(time, unit)) {
        try {
            f.invoke()
        } finally {
            unlock()
        }
        true
    } else
        false
}

var AtomicBoolean.value: Boolean
    get() = get()
    set(b) = set(b)

/**
 * Excludes only other setLocked calls on the same object, so two racing increase calls turn 4 into
 * 6.
 */
fun <T> Var<T>.setLocked(f: (old: T) -> T){
    synchronized(this) { value = f(value) }
}

fun Var<Int>.increase(){
    setLocked { it + 1 }
}

fun Var<Int>.decrease(){
    setLocked { it - 1 }
}

fun <T> BlockingQueue<T>.takeBlockingSafe(): T?{
    return try {
        take()
    }catch (ignore : InterruptedException){
        null
    }
}

/**
 * Null means either the time ran out or the thread was interrupted.
 */
fun <T> BlockingQueue<T>.takeBlockingSafe(mills : Long): T?{
    return try {
        poll(mills, TimeUnit.MILLISECONDS)
    }catch (ignore: InterruptedException){
        null
    }
}

fun <T> BlockingQueue<T>.offerBlockingSafe(item: T): Boolean {
    return try {
        offer(item)
    } catch (ignore: InterruptedException) {
        false
    }
}

fun <T> BlockingQueue<T>.offerBlockingSafe(item: T, mills: Long): Boolean {
    return try {
        offer(item, mills, TimeUnit.MILLISECONDS)
    } catch (ignore: InterruptedException) {
        false
    }
}
