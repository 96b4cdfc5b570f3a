/*
 * Number and Long formatting helpers: printf-style and DecimalFormat patterns, a base-1024 size
 * formatter that picks a unit from a caller's list, and a duration string built through TimeDelta;
 * formatBytes feeds formatMetricBase2.
 */
package welmevia.shared.number.extensions

import welmevia.shared.util.TimeDelta

import java.text.DecimalFormat

fun Number.format(pattern : String) = pattern.format(this)

fun Number.formatDecimal(pattern : String) : String  {
    val formatter = DecimalFormat(pattern)
    return formatter.format(this)
}

fun Number.formatMetricBase2(vararg units: String) : String  {
    // Move to the next unit for every further factor of 1024 the value reaches, up to the last unit given
    var value = this.toFloat()
    var measure = 1024.0f
    var unit = units.first()
    units.indices.forEach { i ->
        if (value >= measure) {
            if (i != 0) {
                unit = units[i]
                measure *= 1024.0f
                if (i == units.indices.last)
                    return@forEach
            }
        } else
            return@forEach
    }
    // measure stays one step past the chosen unit, so measure/1024 is that unit's divisor: 1024
    // ends with unit KB and measure 1048576, giving 1.0 KB.
    return (value / (measure/1024)).format("%,3.1f $unit")

}
fun Number.formatBytes() : String = formatMetricBase2("bytes", "KB", "MB", "GB", "TB", "PB")

fun Long.toDeltaMedium() : String {

    var time = this

    if(time < 0L)
        return "..."
    // Values under 1000 are raised to 1000 before TimeDelta formats them, while negatives give
    // "..." instead.
    if (time < 1000L)
        time = 1000L
    return TimeDelta(time).toStringMedium()
}

fun Int.max(limit: Int) = if (this > limit) limit else this

fun main(vararg args: String) {
    System.err.println(testNumber(500))
    System.err.println(testNumber(1000))
    System.err.println(testNumber(1024))
    System.err.println(testNumber(100000))
}

fun testNumber(number : Int) : String {
    return number.format("%,d") + ":  " + number.formatBytes()
}
