/*
 * Tracks a batch of downloads keyed by Path, keeping one DownloadItem per path and a distinct
 * target file for each. Callers get items through toItem and report results through success or
 * failure, which update the observable counters that done and remaining are calculated from. The
 * timer pauses whenever paused does. Its elapsed time drives the remaining-time and throughput
 * estimates.
 */
package welmevia.app.dfdown

import welmevia.shared.Timer
import welmevia.shared.concurrent.increase
import welmevia.shared.io.appendNumber
import welmevia.shared.kotlin.ObservableCalc
import welmevia.shared.kotlin.ObservableVal
import welmevia.shared.kotlin.ObservableValue
import java.io.File
import java.net.URL

class DownloadTracker(val paused: ObservableVal<Boolean>) {
    val data = HashMap<Path, DownloadItem>(1000)
    // how often each target file name was handed out, used to number duplicates
    val nameMap = HashMap<File, Int>(1000)
    val timer = Timer().bindPause(paused)
    var downloadedBytes = 0L

    val total = ObservableValue(0)
    val success = ObservableValue(0)
    val failed = ObservableValue(0)

    val done = ObservableCalc(arrayOf(success, failed)) { success.value + failed.value }
    val remaining = ObservableCalc(arrayOf(success, done)) { total.value - done.value }

    val sessionFatal = ObservableValue(false)
    val timeRemaining: Long
        get() {
            // Returns -1 until an item finishes. After that it multiplies the average time per
            // finished item by the remaining count: 10000 elapsed over 4 done gives 2500 per item,
            // and 6 remaining gives 15000.
            return if (done.value < 1) -1 else {
                val millsPerFile =
                    timer.time / done.value.toFloat()
                millsPerFile.toLong() * remaining.value.toLong()
            }
        }
    val totalBytesPerSecond: Float
        get() = if (timer.time < 1) 0f else downloadedBytes.toFloat() / timer.time * 1000

    fun resetCounters() {
        sessionFatal.value = false
        // Only the fatal flag and the failure count are cleared, so done drops by the old failure
        // count while total and success keep their values.
        failed.value = 0
    }

    fun toFailedList() = data.values.filter { it.failed }.sortedBy { it.file }

    fun toItem(path: Path, file: File, url: URL): DownloadItem {
        val current = data[path]

        return if (current != null) {
            // A failed item is reused rather than recounted. It keeps its file, takes the new URL,
            // gets three attempts beyond those already made, and has its result cleared.
            if (current.failed) {
                current.url = url
                current.maxAttempts = current.attempts + 3
                current.success = null
            }
            current
        } else {
            total.increase()

            // The first request for a file keeps its name, the second has 2 appended, and the
            // third has 3.
            val count = nameMap[file] ?: 0
            val newName = if (count == 0) file else file.appendNumber(count + 1)
            nameMap[file] = count + 1
            val item = DownloadItem(path, newName, url)
            data[path] = item
            item
        }
    }

    fun success(item: DownloadItem) {
        updateCounters(item, true)
    }

    fun failure(item: DownloadItem) {
        updateCounters(item, false)
    }

    private fun updateCounters(item: DownloadItem, isSuccess: Boolean) {
        item.success = isSuccess
        if (isSuccess) {
            success.increase()
            // Adds the file's current size on disk, and the lock keeps concurrent success reports
            // from losing additions.
            synchronized(this) { downloadedBytes += item.file.length() }
        } else failed.increase()
    }
}
