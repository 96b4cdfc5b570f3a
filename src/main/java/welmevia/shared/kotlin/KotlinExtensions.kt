/*
 * Small general-purpose helpers: scope and null helpers, a retry loop with quadratic backoff,
 * thread creation, sleeping and stack-trace dumps, Timer wrappers, conditional setters and
 * delegate operators for Var and Val, and string-to-type parsing. The Timer wrappers return their
 * TimerTask so callers can cancel it later.
 */
package welmevia.shared.kotlin

import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.reflect.KProperty

/**
 * Runs f with the receiver as this and returns the same receiver, so calls can be chained.
 */
fun <T> T.with(f: T.() -> Unit): T {
    f.invoke(this)
    return this
}

/**
 * f runs only for a non-null receiver, but the receiver is returned either way.
 */
fun <T> T?.withNotNull(f: T.() -> Unit): T? {
    this?.let { f.invoke(it) }
    return this
}

// Runs block up to max times, sleeping millsSleep * attempt^2 between failures; rethrows the last failure.
fun <T> retry(max: Int = 3, millsSleep: Int = 0, block: () -> T): T {
    var lastEx: Exception? = null
    for (i in 1..max) {
        try {
            return block()
        } catch (ex: Exception) {
            lastEx = ex
            // There is no sleep after the final attempt; with millsSleep=100 and max=3 the waits
            // are 100 ms and then 400 ms.
            if (i < max)
                Thread.sleep((millsSleep * i * i).toLong())
        }
    }
    // With max below 1 the loop never runs, so lastEx stays null and IllegalStateException is
    // thrown.
    throw lastEx ?: IllegalStateException()
}

fun <T> listBy(size: Int, f: (Int) -> T): List<T> {
    val list = ArrayList<T>(size)
    for (i in 0.until(size))
        list.add(f(i))
    return list
}

inline fun Boolean?.otherwise(f: () -> Unit) {
    // A null receiver counts as false, so f runs.
    if (this == null || !this) {
        f()
    }
}

/**
 * Returns the trimmed text; null or blank input gives alt, so "  x " or "d" yields "x" and "   "
 * or "d" yields "d".
 */
infix fun String?.or(alt: String): String = this?.trim().let { if (it.isNullOrEmpty()) alt else it }

fun Any?.asString(defString: String = ""): String = this?.toString() ?: defString

/**
 * Only caps from above; there is no lower bound.
 */
infix fun Int.orMax(max: Int): Int = if (this > max) max else this

/**
 * The thread is returned unstarted; inThread is the variant that starts it.
 */
fun newThread(name: String, action: () -> Unit): Thread = Thread({ action.invoke() }, name)
fun inThread(name: String, action: () -> Unit): Thread = newThread(name, action).also { it.start() }

fun sleep(mills: Int): Boolean = sleep(mills.toLong())
/**
 * Returns false if interrupted; the interrupted status cleared by the exception is not restored.
 */
fun sleep(mills: Long): Boolean = try {
    Thread.sleep(mills)
    true
} catch (ignore: InterruptedException) {
    false
}

/**
 * Builds the group path recursively from the root, such as "system/main".
 */
fun ThreadGroup.getFullName(): String = parent?.let { "${it.getFullName()}/$name" } ?: (name ?: "")
fun Thread.getFullName(): String = threadGroup?.let { it.getFullName() + "/" + name } ?: "[No Group]/$name"
fun Thread.getStatusString() = (if (isAlive) "ALIVE" else "DEAD") + (if (isDaemon) " DAEMON" else "")

fun printStackTracesAll() {
    Thread.getAllStackTraces().printTraces()
}

fun Map<Thread, Array<StackTraceElement>>.printTraces() {
    keys.sortedBy { t -> t.getFullName() }.forEach { t ->
        println("THREAD: ${t.getFullName()} ${t.getStatusString()}")
        // The !! holds because every key comes from this same map.
        this[t]!!.forEach { st ->
            println("  at ${st.className}(${st.fileName}:${st.lineNumber})")
        }
    }
}

fun Timer.runEvery(mills: Long, f: () -> Unit): TimerTask = every(mills, f)

fun Timer.every(mills: Long, f: () -> Unit): TimerTask {
    val task = object : TimerTask() {
        override fun run() {
            f.invoke()
        }
    }
    // The first run comes after one full period, then every mills at a fixed rate.
    scheduleAtFixedRate(task, mills, mills)
    return task
}

fun Timer.once(delay: Long, f: () -> Unit): TimerTask {
    val task = object : TimerTask() {
        override fun run() {
            f.invoke()
        }
    }
    schedule(task, delay)
    return task
}

fun Timer.once(at: Date, f: () -> Unit): TimerTask {
    val task = object : TimerTask() {
        override fun run() {
            f.invoke()
        }
    }
    schedule(task, at)
    return task
}

fun <T> Var<T>.setWhen(next: T, test: T) {
    if (value == test)
        value = next
}

infix fun <T> Var<T>.setIfNot(next: T) {
    if (value != next)
        value = next
}

// Parses the receiver's string form into the type of defValue; null or empty input yields defValue.
@Suppress("IMPLICIT_CAST_TO_ANY", "UNCHECKED_CAST")
fun <T : Any> Any?.cast(defValue: T): T {
    if (this == null)
        return defValue
    val str = this.toString()
    if (str.isEmpty())
        return defValue
    // Bad numeric text throws NumberFormatException, and Boolean is true only for "true" in any
    // case; for example "42".cast(0) gives 42.
    return when (defValue) {
        is String -> str
        is Int -> str.toInt()
        is Long -> str.toLong()
        is Float -> str.toFloat()
        is Double -> str.toDouble()
        is Boolean -> str.toBoolean()
        else -> throw ClassCastException("No conversion to <${defValue.javaClass.simpleName}>")
    } as T
}

/**
 * Lets Val and Var serve as property delegates through the by keyword.
 */
operator fun <T> Val<T>.getValue(thisRef: Any?, prop: KProperty<*>): T = value
operator fun <T> Var<T>.setValue(thisRef: Any?, prop: KProperty<*>, value: T) {
    this.value = value
}

/**
 * Yields, for example, "IOException:disk full", or only the class name when the message is blank.
 */
fun Exception.toStringClassMessage(): String = if (message.isNullOrBlank()) javaClass.simpleName else "${javaClass.simpleName}:${message}"
