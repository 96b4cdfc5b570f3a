/*
 * Runs one background thread that takes items from the queue one after another, streams each URL's
 * body into its file, and reports every result to the tracker. Progress is published through
 * observable values (current item, bytes copied, expected total) and a timer bound to the queue's
 * paused flag. All of these are reset after each item. The thread runs only after start() is
 * called, and shutdown() sets the flag and interrupts the thread.
 */
package welmevia.app.dfdown

import welmevia.shared.Timer
import welmevia.shared.concurrent.BlockingVar
import welmevia.shared.io.openHttpConnection
import welmevia.shared.kotlin.ObservableValue
import welmevia.shared.kotlin.or
import welmevia.shared.log.KLog

import java.io.BufferedOutputStream
import java.io.FileOutputStream

class DownloadWorker(val name: String, val queue: DownloadQueue, val tracker: DownloadTracker) : Runnable {
    val item = ObservableValue(DownloadItem.NULL)
    @Volatile
    var shutdown = false
    @Volatile
    var interrupt = false
    val buffer = ByteArray(4096)
    /**
     * Bytes copied divided by elapsed timer milliseconds, scaled to seconds: 8192 bytes over 2000
     * ms gives 4096. It is 0 while either value is zero, which avoids dividing by zero.
     */
    val bytesPerSecond: Float
        get() {
            val bd = bytesCopied.value
            if(bd != 0L && timer.time != 0L) {
                return bd.toFloat() / timer.time * 1000
            }
            return 0f
        }
    val bytesCopied = ObservableValue(0L)
    /**
     * Starts at 10 and is restored to 10 after each item. During a copy it is raised to match
     * bytesCopied whenever the data outgrows the reported size.
     */
    val bytesTotal = ObservableValue(10L)
    val timer = Timer().bindPause(queue.paused)

    val thread = Thread(this, name)
    val working = BlockingVar(false)

    fun start() : DownloadWorker {
        thread.start()
        return this
    }

    fun shutdown() {
        shutdown = true
        thread.interrupt()
    }

    override fun run() {
        while (!shutdown) {
            try {
                bytesCopied.value = 0
                item.value = queue.take()
                val item = item.value
                working.value = true
                timer.start()
                // Once a session failure has been flagged, every later item throws URLExpired
                // here, before a connection is opened.
                if(tracker.sessionFatal.value) throw URLExpired()
                val conn = item.url.openHttpConnection(4000)
                try {
                    val sizeInBytes = conn.contentLength
                    if (item.file.exists()) {
                        // An existing file is kept only when the server reports a positive size
                        // equal to its length. Otherwise it is deleted and fetched again. The
                        // continue still runs the outer finally block.
                        if (sizeInBytes > 0 && item.file.length() == sizeInBytes) {
                            tracker.success(item)
                            KLog.info("Skipping file: ${item.file}")
                            continue
                        }
                        item.file.delete()
                        KLog.info("Removed file: ${item.file}")
                    }
                    bytesTotal.value = sizeInBytes
                    BufferedOutputStream(FileOutputStream(item.file, false)).use { output ->
                        var read = 0
                        while (true) {
                            // Blocks while the queue is paused, so a pause takes effect between
                            // buffer reads.
                            queue.paused.waitFor(false)
                            read = conn.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            bytesCopied.value += read
                            if(bytesCopied.value > bytesTotal.value) {
                                bytesTotal.value = bytesCopied.value
                            }
                            // The flag is cleared here, so it ends only the current copy after the
                            // chunk just written. Control then reaches the existence check below.
                            if(interrupt) {
                                interrupt = false
                                break
                            }
                        }
                    }
                } finally {
                    conn.close()
                }
                if(!item.file.exists()) {
                    throw Exception("File does not exists")
                }
                tracker.success(item)
            } catch (ex: Exception) {
                val item = item.value
                var mappedEx: Exception = ex
                val message = ex.message or ""
                // Map known server error responses to their specific failure types
                if(message.contains("<Code>InvalidObjectState</Code>")) {
                    mappedEx = FileNotActive()
                } else if (message.contains("<Message>Request has expired</Message>")) {
                    mappedEx = URLExpired()
                }
                // The attempt is recorded before the exception is classified. Unclassified errors
                // requeue the item until isOutOfTries() is true.
                item.failedAttempt(mappedEx)
                when (mappedEx) {
                    is FileFatalException -> {
                        tracker.failure(item)
                    }
                    is SessionFatalException -> {
                        tracker.failure(item)
                        tracker.sessionFatal.value = true
                    }
                    else -> {
                        if (item.isOutOfTries()) {
                            tracker.failure(item)
                        } else {
                            queue.requeue(item)
                        }
                    }
                }
            } finally {
                // Runs after success, failure and the skip path alike, so observers see an idle
                // worker with reset counters before the next take().
                item.value = DownloadItem.NULL
                timer.reset()
                working.value = false
                bytesCopied.value = 0
                bytesTotal.value = 10
            }
        }
    }
}
