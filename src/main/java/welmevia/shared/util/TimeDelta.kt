package welmevia.shared.util

/**
 * A span of time in milliseconds, written for people.
 */
class TimeDelta(val mills: Long) {
    private val hours get() = mills / 3_600_000
    private val minutes get() = mills / 60_000 % 60
    private val seconds get() = mills / 1000 % 60

    /**
     * The two largest units: "2 hr 5 min", "3 min 20 sec", "45 sec".
     */
    fun toStringMedium(): String = when {
        hours > 0 -> "$hours hr $minutes min"
        minutes > 0 -> "$minutes min $seconds sec"
        else -> "$seconds sec"
    }

    /**
     * Hours, minutes, seconds and milliseconds: "1:02:03.004".
     */
    override fun toString(): String = "%d:%02d:%02d.%03d".format(hours, minutes, seconds, mills % 1000)
}
