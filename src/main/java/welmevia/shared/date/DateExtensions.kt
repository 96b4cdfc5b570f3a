/*
 * Date helpers built on Calendar.getInstance and SimpleDateFormat, so results follow the JVM's
 * default time zone and locale.
 */
package welmevia.shared.date

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

val Date.dayOfWeek:Int
    get()
    {
        var cal = Calendar.getInstance()
        cal.setTime(this)

        // Uses Calendar numbering, where 1 is Sunday and 7 is Saturday.
        return cal.get(Calendar.DAY_OF_WEEK)
    }

fun Date.toString(format:String):String
{
    // A fresh formatter is built on each call because SimpleDateFormat instances keep mutable
    // state.
    val formatter = SimpleDateFormat(format)
    return formatter.format(this)
}

fun Date.toStringDateCompact():String
{
    return this.toString("yyyyMMdd")
}

fun Date.toStringDate():String
{
    return this.toString("yyyy-MM-dd")
}

fun Date.toStringDateTimeMills():String
{
    return this.toString("yyyy-MM-dd HH:mm:ss.SSS")
}

fun Date.toStringDateTimeMillsFileName():String
{
    return this.toString("yyyy-MM-dd_HH-mm-ss_SSS")
}
