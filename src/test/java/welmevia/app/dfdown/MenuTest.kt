/*
 * Drives the menus of one download window and the card test frame started from main, checking what
 * each action leaves behind: saved settings, a dialog's lines, the targets handed to the desktop
 * opener, and which card shows. Under JUnit's default lifecycle each test method gets a new
 * instance, so each gets its own app over fresh temporary folders, one session opened with no
 * link, and that session's menu bar. Clicks go through invokeAndWait, so their handlers have run
 * on the Swing thread before the next check.
 */
package welmevia.app.dfdown

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import welmevia.shared.log.KLog
import welmevia.shared.swing.JCardPanel
import java.awt.Frame
import java.awt.Window
import java.io.File
import java.util.Properties
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JSlider
import javax.swing.JTextField
import javax.swing.SwingUtilities

/**
 * The jobs of the menus, through DfsDownMenu's items in a download window, and the test frame.
 */
class MenuTest {
    val app = newApp(tempDir("downloads"))
    val session = app.open(null)
    val menu = session.frame.jMenuBar

    @Test
    fun `Options saves the thread count and location, read back by a new config frame and used by the next window`() {
        click(menu.item("Options"))
        val options = app.config.frame.rootPane
        waitUntil { options.isShowing }
        // single() fails unless the options pane holds exactly one slider; the value is set on the
        // Swing thread, as Swing requires.
        SwingUtilities.invokeAndWait { options.all().filterIsInstance<JSlider>().single().value = 6 }
        // Waits until some showing label, text or button has a line reading exactly 6, so the new
        // count has reached the view before Save.
        waitUntil { options.showingText().lines().contains("6") }
        click(options.button("Save"))
        assertFalse(app.config.frame.isVisible)
        val location = tempDir("elsewhere").absolutePath
        // The location is set on the session's value, not in the frame; the checks below expect it
        // in the saved file anyway.
        session.downloadBase.value = location

        val saved = Properties().apply { app.config.file.reader().use { load(it) } }
        assertEquals("6", saved["download-threads"])
        assertEquals(location, saved["download-location"])
        // A second config frame over the same data folder must read both values back from that
        // file.
        val again = DfsDownConfigFrame(app.config.dataDir, "dfdown-test", "Test", app.appMenu)
        assertEquals(6, again.downloadThreads.value)
        assertEquals(location, again.downloadLocation.value)
        // The next window gets one worker per configured thread, so 6.
        assertEquals(6, app.open(null).workers.size)
    }

    @Test
    fun `System Info shows the App, Java and OS lines`() {
        val item = menu.item("System Info")
        // The click is queued, not waited on, so the test thread stays free to find and close the
        // dialog.
        SwingUtilities.invokeLater { item.doClick() }
        var dialog: JDialog? = null
        waitUntil {
            dialog = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == "System Info" }
            dialog != null
        }
        val lines = dialog!!.rootPane.showingText().lines()
        SwingUtilities.invokeAndWait { dialog!!.dispose() }
        // Two spaces follow each label; the App line holds version 1.0.0 and a date shaped like
        // 2024-01-31.
        assertTrue(lines.any { it.matches(Regex("App:  1\\.0\\.0, \\d{4}-\\d\\d-\\d\\d")) }, lines.toString())
        assertTrue(lines.any { it.startsWith("Java:  ${System.getProperty("java.version")}") }, lines.toString())
        assertTrue(lines.any { it.startsWith("OS:  ${System.getProperty("os.name")}") }, lines.toString())
    }

    @Test
    fun `Show Logs and the support website go to the desktop's opener`() {
        // XDG_OPEN_LOG names the file where the opener writes each target on a line; deleting it
        // first leaves only this test's lines.
        val opened = File(System.getenv("XDG_OPEN_LOG"))
        opened.delete()
        click(menu.item("Show Logs"))
        click(menu.item("Feedback & Support Website"))
        // Order matters: the log file's path first, then the website.
        assertEquals(listOf(KLog.path.path, "http://feedback.example"), opened.readLines())
    }

    @Test
    fun `test as the last of two arguments opens the card test frame`() {
        main(*arrayOf<String?>("x", "test"))
        // last picks the newest frame with that title, in case an earlier run left one open.
        val frame = (Frame.getFrames().last { it.title == "Frame Name" } as JFrame).rootPane
        val cards = frame.all().filterIsInstance<JCardPanel>().single()
        // From the first card, > shows flow, >| jumps to the last card, table, and > from there
        // wraps round to border.
        click(frame.button(">"))
        assertEquals("flow", cards.currentId)
        click(frame.button(">|"))
        assertEquals("table", cards.currentId)
        click(frame.button(">"))
        assertEquals("border", cards.currentId)
        // Typing a card's id and pressing Use shows that card.
        SwingUtilities.invokeAndWait { frame.all().filterIsInstance<JTextField>().first().text = "flow" }
        click(frame.button("Use"))
        assertEquals("flow", cards.currentId)

        // Show puts up a dialog card with id input, whose text holds Info and the current card,
        // flow; Continue returns to flow.
        click(frame.button("Show"))
        waitUntil { frame.showingText().contains("Info") && cards.currentId == "input" }
        assertTrue(frame.showingText().contains("flow"))
        click(frame.button("Continue"))
        assertEquals("flow", cards.currentId)
    }
}
