/*
 * These tests check the dfdown rules by calling them directly. They cover the link forms
 * dereferenceUrl accepts, how JsonFile maps a manifest to folders and files, how DownloadTracker
 * numbers and reuses items, and how DownloadWorker runs items against files served at stub.base.
 * With the PER_CLASS lifecycle, the fields are built once for the whole class, and stub is closed
 * in a non-static AfterAll.
 */
package welmevia.app.dfdown

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import welmevia.shared.concurrent.BlockingVar
import java.io.File
import java.net.ServerSocket
import java.net.URL

/**
 * The rules under the download jobs: links, the manifest, the tracker and the workers.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DownloadRulesTest {
    val projects = tempDir("projects")
    val proj = project(projects, "P", "S1/a.bin" to 5_000, "S2/b.bin" to 300, "cold.bin" to 10)
    /**
     * The cold option names cold.bin, which the last test expects to end with FileNotActive after
     * a single attempt.
     */
    val stub = Stub(projects, "-Dcold=cold.bin")
    val manifest = "${stub.base}/manifest/P.json"

    @AfterAll
    fun stop() = stub.close()

    @Test
    fun `each link form reaches the manifest, and a bad link is refused`() {
        assertEquals(URL(manifest), dereferenceUrl(manifest))
        // A bare host and path comes back with https added, and its query is kept.
        assertEquals(URL("https://host.example/x.json?sig=1"), dereferenceUrl("host.example/x.json?sig=1"))
        assertEquals(URL(manifest), dereferenceUrl("${stub.base}/go/im/P"))
        assertEquals(URL(manifest), dereferenceUrl("${stub.base}/pub/page?key=P&other=1"))
        // A dfsdown: prefix in front of the link and a trailing "# " after it are both accepted.
        assertEquals(URL(manifest), dereferenceUrl("dfsdown:${stub.base}/go/im/P# "))
        // An unknown project key throws, and so does text with no link in it.
        assertThrows(Exception::class.java) { dereferenceUrl("${stub.base}/go/im/Unknown") }
        assertThrows(Exception::class.java) { dereferenceUrl("no link at all") }
    }

    private fun parse(json: String, setupsAsFolders: Boolean, base: File = tempDir("base")): List<String> {
        val file = File(base, "m.json").apply { writeText(json) }
        val names = ArrayList<String>()
        // For each file, the callback gets its colon-joined path, its target file and its URL. It
        // records "path relative-target url-path" and returns the target unchanged.
        JsonFile(file).parse(base, File(base, "Project"), setupsAsFolders) { path, f, url ->
            names.add("$path ${f.relativeTo(base).path} ${url.path}")
            f
        }
        return names
    }

    val json = """{"name":"Proj","files":[{"name":"top.txt","url":"http://h/t"}],
        "setups":[{"name":"S1","files":[{"name":"a.jpg","url":"http://h/a"}]}]}"""

    @Test
    fun `the manifest gives folders and files, with and without setups as folders`() {
        assertEquals("Proj", JsonFile(File(tempDir("m"), "m.json").apply { writeText(json) }).validateAndExtractName())
        assertEquals(listOf(":Proj:top.txt Project/top.txt /t", ":Proj:S1:a.jpg Project/S1/a.jpg /a"), parse(json, true))
        // With setups not as folders, a.jpg lands directly under Project, while its path still
        // names S1.
        assertEquals(listOf(":Proj:top.txt Project/top.txt /t", ":Proj:S1:a.jpg Project/a.jpg /a"), parse(json, false))
    }

    @Test
    fun `a name climbing out of its folder, or no name at all, is refused`() {
        val climbing = assertThrows(IllegalStateException::class.java) {
            parse("""{"name":"Proj","files":[{"name":"../x","url":"http://h/x"}]}""", true)
        }
        assertEquals("Invalid name(../x)", climbing.message)
        val nameless = JsonFile(File(tempDir("m"), "m.json").apply { writeText("""{"files":[{"url":"http://h/x"}]}""") })
        assertEquals("Bad Json Format", assertThrows(IllegalStateException::class.java) { nameless.validateAndExtractName() }.message)
    }

    @Test
    fun `the tracker numbers duplicate names and reuses a failed item with its new link`() {
        val tracker = DownloadTracker(BlockingVar(false))
        val file = File("/d/a.jpg")
        val first = tracker.toItem(Path("x"), file, URL("http://h/1"))
        assertEquals(File("/d/a-2.jpg"), tracker.toItem(Path("y"), file, URL("http://h/2")).file)
        assertEquals(File("/d/a-3.jpg"), tracker.toItem(Path("z"), file, URL("http://h/3")).file)
        assertEquals(file, first.file)

        // Three failed attempts use up the item's tries before failure counts it.
        first.failedAttempt(Exception()); first.failedAttempt(Exception()); first.failedAttempt(Exception())
        tracker.failure(first)
        assertEquals(1, tracker.failed.value)
        // Asking again for the same path and file returns the same item with the new URL.
        // maxAttempts grows from 3 to 6 and success is cleared. total stays 3, so the reuse adds
        // no item.
        val again = tracker.toItem(Path("x"), file, URL("http://h/new"))
        assertSame(first, again)
        assertEquals(URL("http://h/new"), again.url)
        assertEquals(6, again.maxAttempts)
        assertNull(again.success)
        assertFalse(again.isOutOfTries())
        assertEquals(3, tracker.total.value)
    }

    /**
     * Runs the items through one worker, as a session does, and waits until each has ended.
     */
    private fun download(vararg items: DownloadItem): DownloadTracker {
        val paused = BlockingVar(false)
        val queue = DownloadQueue(paused)
        val tracker = DownloadTracker(paused)
        // The worker is started before any item is queued, and paused stays false, so each item is
        // taken as soon as it is added.
        val worker = DownloadWorker("test", queue, tracker).start()
        items.forEach { queue.add(it) }
        waitUntil { items.all { it.completed } }
        worker.shutdown()
        return tracker
    }

    /**
     * An Expires value far in the future keeps the link valid. The expired case passes Expires=1
     * instead.
     */
    private fun item(name: String, target: File, url: String = "${stub.base}/file/P/$name?Expires=9999999999") =
            DownloadItem(Path(name), target, URL(url))

    @Test
    fun `a file of the same size is skipped, one of another size replaced`() {
        val dir = tempDir("target")
        // a.bin already has 5,000 bytes, the same size as the served S1/a.bin. The test expects it
        // to be left holding its zeros while still counting as a success.
        val same = File(dir, "a.bin").apply { writeBytes(ByteArray(5_000)) }
        val other = File(dir, "b.bin").apply { writeBytes(ByteArray(3)) }
        val tracker = download(item("S1/a.bin", same), item("S2/b.bin", other))
        assertEquals(2, tracker.success.value)
        assertTrue(same.readBytes().contentEquals(ByteArray(5_000)))
        assertTrue(other.readBytes().contentEquals(File(proj, "S2/b.bin").readBytes()))
    }

    @Test
    fun `a failing file has three tries, cold storage and expired links end it at once`() {
        val dir = tempDir("target")
        // The socket is closed at once, so its port is very likely refused when connected to.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = item("x", File(dir, "x"), "http://127.0.0.1:$closedPort/x")
        val cold = item("cold.bin", File(dir, "cold.bin"))
        val tracker = download(unreachable, cold)
        // The unreachable link uses all three attempts.
        assertEquals(3, unreachable.attempts)
        assertTrue(unreachable.failed)
        // cold.bin ends after one attempt. Neither failure makes the session fatal.
        assertEquals(1, cold.attempts)
        assertTrue(cold.lastEx is FileNotActive)
        assertFalse(tracker.sessionFatal.value)

        val expired = item("S1/a.bin", File(dir, "a.bin"), "${stub.base}/file/P/S1/a.bin?Expires=1")
        val next = item("S2/b.bin", File(dir, "b.bin"))
        val expiredTracker = download(expired, next)
        // One expired link also fails the next item with URLExpired and marks the session fatal.
        // b.bin is never created.
        assertTrue(expired.lastEx is URLExpired)
        assertTrue(next.lastEx is URLExpired)
        assertTrue(expiredTracker.sessionFatal.value)
        assertEquals(2, expiredTracker.failed.value)
        assertFalse(File(dir, "b.bin").exists())
    }
}
