/*
 * Runs one download without the UI. A single working flag links the tracker, queue and worker; one
 * item is queued and the worker is started.
 */
@file:JvmName("DownloadAppKt")

package welmevia.app.dfdown

import welmevia.shared.concurrent.BlockingVar
import java.io.File
import java.net.URL

fun main(vararg args: String) {
    val working = BlockingVar(false)
    val tracker = DownloadTracker(working)
    val queue = DownloadQueue(working)
    val worker = DownloadWorker("w1", queue, tracker)
    val item = DownloadItem(
        Path("p1"),
        File("/Users/jdoe/Desktop/M15B/image1.jpg"),
        URL("https://test-bucket.example/jdoe/3/27-2016010522/15_0002-0ef625a0b43f11e5aa0f1e19e45a27ea.jpg?AWSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=1452637023&Signature=YOUR_SIGNATURE")
    )
    queue.add(item)
    worker.start()
    // Blocks until the shared flag reads false.
    worker.working.waitFor(false)
    // The run must end after exactly three attempts with a recorded exception.
    assertEquals(3, item.attempts)
    if (item.lastEx == null)
        throw Exception("WTF")
    System.exit(0)
}
