/*
 * These tests drive DownloadApp sessions end to end through Swing. Each opens a link, clicks the
 * dialogs' buttons and waits for finished(), then compares the downloaded folders with the served
 * projects. stub serves projects, and slow serves slowProjects. Both are built once per class and
 * closed in AfterAll, while each test makes its own download folders and app.
 */
package welmevia.app.dfdown

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.awt.Frame
import java.awt.Window
import java.awt.event.MouseEvent
import java.io.File
import java.util.Properties
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities

/**
 * The download window's jobs, from DownloadApp.newSession(link) and the dialogs' own buttons,
 * against the web service's stand-in.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DownloadSessionTest {
    val projects = tempDir("projects")
    /**
     * Five files across two setups, including a nested Sub folder, plus one file at the top level.
     */
    val twoSetups = project(projects, "Two Setups", "Setup A/a.bin" to 70_000, "Setup A/b.txt" to 10,
            "Setup B/c.bin" to 120_000, "Setup B/Sub/d.bin" to 3_000, "top.txt" to 5)
    val stub = Stub(projects, "-Dcold=cold.bin")

    // Each transfer is slowed to 4,000 bytes a second, so Pause can be seen.
    val slowProjects = tempDir("slow")
    /**
     * slowProjects stays empty until the Pause test adds the project Slow to it.
     */
    val slow = Stub(slowProjects, "-Drate=4000")

    @AfterAll
    fun stop() {
        stub.close()
        slow.close()
    }

    @Test
    fun `downloads a project of two setups into its folders`() {
        val downloads = tempDir("downloads")
        // %20 encodes the space in the project key.
        val session = newApp(downloads).open("${stub.base}/go/im/Two%20Setups")
        waitUntil { session.frame.showingText().contains("Download to:") }
        click(session.frame.button("OK"))
        waitUntil { session.finished() }

        assertSameFiles(twoSetups, File(downloads, "Two Setups"))
        assertTrue(File(downloads, "Two Setups/Setup B/Sub/d.bin").isFile)
        // Each of the five files counts once in total and once in success.
        assertEquals(5, session.tracker.total.value)
        assertEquals(5, session.tracker.success.value)
        assertEquals(0, session.tracker.failed.value)
        assertEquals("\"Two Setups\" Download", session.frame.title)
        // After the run, the progress text shows "5 / 5" along with an average.
        waitUntil { session.frame.showingText().let { it.contains("5 / 5") && it.contains(" avg: ") } }
        session.frame.button("Close")
        click(session.frame.button("Two Setups"))
        // The last line of the file named by XDG_OPEN_LOG must be the project folder's path. That
        // shows the project button handed this folder to the opener.
        assertEquals(File(downloads, "Two Setups").path, File(System.getenv("XDG_OPEN_LOG")).readLines().last())
    }

    @Test
    fun `the Download to button's chooser sets the location, which is saved in the config file`() {
        val app = newApp(tempDir("downloads"))
        val session = app.open("${stub.base}/manifest/Two%20Setups.json")
        val chosen = tempDir("chosen")
        val base = session.downloadBase.value
        // Before any choice, the folder button shows the name of the current download base.
        val folderButton = session.frame.button(File(base).name)
        var clicked = false
        fun chooser(): JFileChooser {
            clicked = false
            // doClick is run on the event thread with invokeLater because the modal chooser blocks
            // that call until it closes. clicked turns true only once the chooser has been
            // dismissed.
            SwingUtilities.invokeLater { folderButton.doClick(); clicked = true }
            var chooser: JFileChooser? = null
            waitUntil {
                // The chooser is found among the components of every showing window.
                chooser = Window.getWindows().filter { it.isShowing }.flatMap { it.all() }.filterIsInstance<JFileChooser>().firstOrNull()
                chooser != null
            }
            return chooser!!
        }
        // A folder picked in the list and then cancelled leaves the location as it was.
        chooser().let { SwingUtilities.invokeAndWait { it.selectedFile = chosen; it.cancelSelection() } }
        // Waiting for doClick to return makes sure the cancel has been handled before the base is
        // checked.
        waitUntil { clicked }
        assertEquals(base, session.downloadBase.value)
        chooser().let { SwingUtilities.invokeAndWait { it.selectedFile = chosen; it.approveSelection() } }
        waitUntil { folderButton.text == chosen.name }
        // The chosen folder's absolute path is stored under download-location in the app's config
        // file.
        assertEquals(chosen.absolutePath, Properties().apply { app.config.file.reader().use { load(it) } }["download-location"])
        click(session.frame.button("OK"))
        waitUntil { session.finished() }
        assertSameFiles(twoSetups, File(chosen, "Two Setups"))
    }

    @Test
    fun `setups not as folders put every file in the project folder`() {
        val downloads = tempDir("downloads")
        val session = newApp(downloads).open("${stub.base}/manifest/Two%20Setups.json")
        // The toggle is on by default, as the first test's nested folders show. Clicking it
        // flattens all five files, including d.bin from Sub, into the project folder.
        click(session.frame.button("Setups as Directories"))
        click(session.frame.button("OK"))
        waitUntil { session.finished() }
        assertEquals(listOf("a.bin", "b.txt", "c.bin", "d.bin", "top.txt"), File(downloads, "Two Setups").list()!!.sorted())
    }

    @Test
    fun `an existing project folder brings the reuse prompt and Find Unused Name a free one`() {
        val downloads = tempDir("downloads")
        File(downloads, "Two Setups").mkdirs()
        File(downloads, "Two Setups-2").mkdirs()
        // This uses the page form with a key parameter, behind a dfsdown: prefix.
        val session = newApp(downloads).open("dfsdown:${stub.base}/pub/page?key=Two%20Setups&x=1")
        click(session.frame.button("OK"))
        click(session.frame.button("Find Unused Name"))
        // With "Two Setups" and "Two Setups-2" already taken, the free name is "Two Setups-3".
        assertEquals("Two Setups-3", session.projectName.value)
        click(session.frame.button("Continue"))
        waitUntil { session.finished() }
        assertSameFiles(twoSetups, File(downloads, "Two Setups-3"))
        // The existing folder is left empty, so the files went only to the new one.
        assertEquals(0, File(downloads, "Two Setups").list()!!.size)
    }

    @Test
    fun `a blank or bad link asks again until a good one is given`() {
        // A null link makes the window ask for one.
        val session = newApp(tempDir("downloads")).open(null)
        waitUntil { session.frame.showingText().contains("Enter Download URL:") }
        click(session.frame.button("OK"))
        // Bad text brings up "URL Invalid". A good link then moves on to the location prompt.
        session.jsonUrl.value = "no such link"
        click(session.frame.button("OK"))
        waitUntil { session.frame.showingText().contains("URL Invalid") }
        session.jsonUrl.value = "${stub.base}/go/im/Two%20Setups"
        click(session.frame.button("OK"))
        waitUntil { session.frame.showingText().contains("Download to:") }
    }

    @Test
    fun `failed files are listed, and Retry brings the expired ones down with fresh links`() {
        val root = tempDir("expiring")
        val expiring = project(root, "Expiring", "a.bin" to 10_000, "b.bin" to 10_000, "c.bin" to 10_000, "cold.bin" to 10)
        val downloads = tempDir("downloads")
        // The first manifest's links have expired already; the stand-in then comes back with lasting links.
        val expired = Stub(root, "-Dlink.lifetime=-1", "-Dcold=cold.bin")
        val session = expired.use {
            // Two workers share the four files.
            newApp(downloads, threads = 2).open("${expired.base}/go/im/Expiring").apply {
                click(frame.button("OK"))
                waitUntil { finished() }
                // All four fail: the three expired links and cold.bin.
                assertEquals(4, tracker.failed.value)
                // Each failed file is listed as name, a tab, then the exception and its message.
                // The summary counts errors and files done.
                waitUntil { frame.showingText().let { it.contains("c.bin\tURLExpired:Download has expired") && it.contains("(4 Errors) 4 / 4") } }
            }
        }

        // The new Stub takes over the same port, so links to expired.base reach it when Retry
        // fetches them again.
        Stub(root, "-Dcold=cold.bin", port = expired.port).use {
            click(session.frame.button("Retry"))
            waitUntil { session.tracker.success.value == 3 && session.finished() }
        }
        // cold.bin stays failed after the retry.
        assertEquals(1, session.tracker.failed.value)
        waitUntil { session.frame.showingText().contains("cold.bin\tFileNotActive:Unable to download, File in Cold Storage") }
        for (name in listOf("a.bin", "b.bin", "c.bin"))
            assertTrue(File(expiring, name).readBytes().contentEquals(File(downloads, "Expiring/$name").readBytes()))
        session.frame.button("Retry")
    }

    @Test
    fun `Pause stops the transfer and Resume finishes it, Details shows each worker's file`() {
        project(slowProjects, "Slow", "big.bin" to 20_000)
        val downloads = tempDir("downloads")
        val session = newApp(downloads, threads = 1).open("${slow.base}/manifest/Slow.json")
        click(session.frame.button("OK"))
        // With threads = 1, index 0 is the only worker.
        val worker = session.workers[0]
        // Waiting for the first bytes makes sure the transfer has started before Details and Pause
        // are used.
        waitUntil { worker.bytesCopied.value > 0 }
        val details = session.frame.all().filterIsInstance<JLabel>().first { it.text == "Details..." }
        // Details is a JLabel, not a button, so a MOUSE_CLICKED event is dispatched to it on the
        // event thread.
        SwingUtilities.invokeAndWait { details.dispatchEvent(MouseEvent(details, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)) }
        waitUntil { session.frame.showingText().contains("big.bin") }

        click(session.frame.button("Pause"))
        // Paused, the worker waits before its next read, with its timer stopped.
        waitUntil { worker.thread.state == Thread.State.WAITING }
        val copied = worker.bytesCopied.value
        // With the timer stopped, the rate stays at bytes copied over elapsed time. For example,
        // 8,000 bytes over 2,000 ms gives 4,000 bytes a second, to within 1.
        assertEquals(copied * 1000f / worker.timer.time, worker.bytesPerSecond, 1f)
        Thread.sleep(1000)
        // A second later the count has not moved, and it sits partway through the 20,000 bytes.
        assertEquals(copied, worker.bytesCopied.value)
        assertTrue(copied in 1 until 20_000)

        click(session.frame.button("Resume"))
        waitUntil { session.finished() }
        assertSameFiles(File(slowProjects, "Slow"), File(downloads, "Slow"))
    }

    @Test
    fun `File New opens windows that each ask for a link, and closing one keeps the others`() {
        val app = newApp(tempDir("downloads"))
        val first = app.open(null)
        // Three clicks on New plus the first window make four sessions.
        repeat(3) { click(first.frame.jMenuBar.item("New")) }
        waitUntil { app.sessions.size == 4 && app.sessions.all { it.frame.showingText().contains("Enter Download URL:") } }
        val second = app.sessions[1]
        second.frame.button("Close").let { click(it) }
        // Closing one window removes its session from the app and leaves its frame undisplayable,
        // while first stays open.
        waitUntil { app.sessions.size == 3 && !second.frame.isDisplayable }
        assertTrue(first.frame.isDisplayable)
    }

    @Test
    fun `a link given as the program's first argument reaches the manifest`() {
        project(projects, "First Argument", "x.bin" to 100)
        // The link goes in as the program's first argument. The window title quotes the project
        // name taken from the manifest.
        main(*arrayOf<String?>("${stub.base}/go/im/First%20Argument"))
        var frame: JFrame? = null
        waitUntil {
            frame = Frame.getFrames().filterIsInstance<JFrame>().firstOrNull { it.isShowing && it.title == "\"First Argument\" Download" }
            frame?.rootPane?.showingText()?.contains("Download to:") == true
        }
        // The link was accepted, not answered with "URL Invalid".
        assertFalse(frame!!.rootPane.showingText().contains("URL Invalid"))
    }
}
