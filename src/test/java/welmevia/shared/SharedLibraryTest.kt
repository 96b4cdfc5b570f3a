/*
 * Checks the helper library's behaviour that the downloader relies on: naming and formatting
 * rules, observable and blocking values, the pausable timer, the card panel with its dialog card,
 * and Swing binding and background work. Each test builds its own objects; Swing state is touched
 * on the Swing thread through invokeAndWait, and work on other threads is awaited with waitUntil
 * or join so a lost wake-up fails by timeout instead of hanging.
 */
package welmevia.shared

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import welmevia.app.dfdown.all
import welmevia.app.dfdown.waitUntil
import welmevia.shared.concurrent.BlockingVar
import welmevia.shared.data.StringUtil
import welmevia.shared.io.appendNumber
import welmevia.shared.kotlin.ObservableCalc
import welmevia.shared.kotlin.ObservableMapped
import welmevia.shared.kotlin.ObservableValue
import welmevia.shared.kotlin.cast
import welmevia.shared.kotlin.inThread
import welmevia.shared.number.extensions.formatBytes
import welmevia.shared.number.extensions.toDeltaMedium
import welmevia.shared.os.Os
import welmevia.shared.string.extensions.matches
import welmevia.shared.swing.JCardPanel
import welmevia.shared.swing.SwingTask
import welmevia.shared.swing.bind
import welmevia.shared.swing.setAction
import welmevia.shared.swing.showDialog
import welmevia.shared.swing.swingWork
import welmevia.shared.util.TimeDelta
import java.awt.Toolkit
import java.awt.event.KeyEvent
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import javax.swing.AbstractButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JProgressBar
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/**
 * The helper library's rules that the download jobs rest on.
 */
class SharedLibraryTest {

    @Test
    fun `names, texts and numbers`() {
        val base = Files.createTempDirectory("os").toFile()
        File(base, "Project").mkdir()
        File(base, "Project-2").mkdir()
        // With Project and Project-2 taken, findNew gives Project-3; a name not yet taken comes
        // back unchanged.
        assertEquals(File(base, "Project-3"), Os.getInstance().findNew(base, "Project"))
        assertEquals(File(base, "Free"), Os.getInstance().findNew(base, "Free"))
        // The number goes before the last extension only: a.b.jpg becomes a.b-2.jpg, and a name
        // with no extension just gets -4.
        assertEquals(File("/d/a.b-2.jpg"), File("/d/a.b.jpg").appendNumber(2))
        assertEquals(File("/d/name-4"), File("/d/name").appendNumber(4))

        // Only the text before the first colon is cut, so the colon inside https stays.
        assertEquals("https://h/go/im/k", StringUtil.tailFirst("dfsdown:https://h/go/im/k", ":"))

        // 45 999 ms shows as 45 sec, yet 300 ms below shows as 1 sec; 7 500 000 ms is 2 hr 5 min,
        // with seconds dropped at the hour scale.
        assertEquals("45 sec", TimeDelta(45_999).toStringMedium())
        assertEquals("3 min 20 sec", TimeDelta(200_000).toStringMedium())
        assertEquals("2 hr 5 min", TimeDelta(7_500_000).toStringMedium())
        assertEquals("2:05:00.042", TimeDelta(7_500_042).toString())
        // A negative span, as used for an unknown time, prints as three dots.
        assertEquals("...", (-1L).toDeltaMedium())
        assertEquals("1 sec", 300L.toDeltaMedium())

        assertEquals("500.0 bytes", 500.formatBytes())
        // Units are powers of 1024: 100 000 / 1024 is 97.66, shown as 97.7 KB, and 1 572 864 is
        // 1.5 × 1 048 576.
        assertEquals("97.7 KB", 100_000.formatBytes())
        assertEquals("1.5 MB", 1_572_864L.formatBytes())

        // cast turns the value into the default's type: "5" becomes 5, null gives the default,
        // "TRUE" becomes true, and a string with no way to become a plain Any throws.
        assertEquals(5, "5".cast(0))
        assertEquals(7, null.cast(7))
        assertEquals(true, "TRUE".cast(false))
        assertThrows(ClassCastException::class.java) { "x".cast(Any()) }

        var groups = emptyList<String>()
        // The callback gets group 0, "b", and the unmatched optional group as an empty string.
        assertTrue(Pattern.compile("(a)?b").matches("b") { groups = it.toList() })
        assertEquals(listOf("b", ""), groups)
    }

    @Test
    fun `observable values tell their listeners of changes`() {
        val a = ObservableValue(1)
        val b = ObservableValue(2)
        val seen = ArrayList<String>()
        a.onChange { old, new -> seen.add("a $old>$new") }
        // Setting the same value sends no event, so a's only entry is 1>3.
        a.value = 1
        a.value = 3
        // The sum recomputes when any listed source changes: 3 + 4 gives 7; its listener joined
        // after a's change, so only sum 7 is seen.
        val sum = ObservableCalc(arrayOf(a, b)) { a.value + b.value }
        sum.onChange { _, new -> seen.add("sum $new") }
        b.value = 4
        assertEquals(listOf("a 1>3", "sum 7"), seen)

        val properties = Properties()
        // The value lives as a string in the Properties under the key, defaulting to 4; setting 4
        // again sends nothing.
        val threads = ObservableMapped(properties, "threads", 4)
        threads.onChange { old, new -> seen.add("threads $old>$new") }
        threads.value = 4
        threads.value = 6
        assertEquals("6", properties["threads"])
        // A change made straight in the Properties is read through on the next get, 8, but no
        // listener hears it, so the last entry is still 4>6.
        properties["threads"] = "8"
        assertEquals(8, threads.value)
        assertEquals("threads 4>6", seen.last())
    }

    @Test
    fun `a blocking value wakes its waiters, and a timer keeps its span across pauses`() {
        val flag = BlockingVar(true)
        inThread("setter") { Thread.sleep(200); flag.value = false }
        // Returns only after the setter thread has stored false, about 200 ms later.
        flag.waitFor(false)
        assertEquals(false, flag.value)
        // A timed wait ends at its time when no value comes.
        inThread("timed") { BlockingVar(true).waitFor(100, TimeUnit.MILLISECONDS, false) }.let { waitUntil { !it.isAlive } }

        // The value is set from another thread while a waiter compares it, before the waiter takes
        // the lock: each wait still ends.
        val waits = listOf<BlockingVar<Any>.(Any) -> Unit>({ waitFor(it) }, { waitForQuiet(it) }, { waitFor(1, TimeUnit.DAYS, it) })
        for (wait in waits) {
            val blocking = BlockingVar<Any>(Unit)
            val target = Any()
            // The first equals call on this stored value sets target from a second thread and
            // joins it before answering, so the change lands while the waiter is comparing; each
            // wait must still end.
            blocking.value = object {
                var armed = true
                override fun equals(other: Any?): Boolean {
                    if (armed) inThread("setter") { armed = false; blocking.value = target }.join()
                    return other === this
                }
            }
            inThread("waiter") { blocking.wait(target) }.let { waitUntil { !it.isAlive } }
        }

        val paused = BlockingVar(true)
        // Setting false twice must not restart the span: about 300 ms of running gives at least
        // 290, and once paused the time stays fixed.
        val timer = Timer().bindPause(paused)
        paused.value = false
        Thread.sleep(150)
        paused.value = false
        Thread.sleep(150)
        paused.value = true
        val time = timer.time
        assertTrue(time >= 290, "$time")
        Thread.sleep(100)
        assertEquals(time, timer.time)
    }

    @Test
    fun `a card panel moves between its cards, and a dialog card answers with the chosen option`() {
        val cards = JCardPanel()
        SwingUtilities.invokeAndWait {
            JFrame().contentPane.add(cards)
            cards.set("one", JLabel("1"))
            cards.set("two", JLabel("2"))
            cards.set("three", JLabel("3"))
            // Three steps from one wrap back to one, so showPrev from one wraps to the last card,
            // three.
            cards.showNext()
            cards.showNext()
            cards.showNext()
        }
        assertEquals("one", cards.currentId)
        SwingUtilities.invokeAndWait { cards.showPrev() }
        assertEquals("three", cards.currentId)
        SwingUtilities.invokeAndWait { cards.showCard("two") }
        assertEquals("two", cards.currentId)
        // An unknown id throws when shown but gives null from get.
        assertThrows(IllegalArgumentException::class.java) { cards.showCard("none") }
        assertEquals(null, cards.get("none"))
        // Cards added with no name are named by their number.
        SwingUtilities.invokeAndWait { cards.apply { +JLabel("4"); +JLabel("5") }; cards.showCard("4") }
        assertEquals("4", (cards.get("4") as JLabel).text)
        assertEquals("5", (cards.get("5") as JLabel).text)
        SwingUtilities.invokeAndWait { cards.showCard("two") }

        var answer: String? = null
        // showDialog blocks its caller until an option is picked, so it runs off the test thread
        // while the dialog occupies the input card.
        val asker = inThread("asker") {
            answer = cards.showDialog("Question") {
                body = "Which?"
                options = arrayOf("Yes", "No")
            }
        }
        var no: AbstractButton? = null
        while (no == null) {
            Thread.sleep(50)
            SwingUtilities.invokeAndWait {
                no = if (cards.currentId == "input") cards.all().filterIsInstance<AbstractButton>().firstOrNull { it.text == "No" } else null
            }
        }
        SwingUtilities.invokeAndWait { no!!.doClick() }
        asker.join(5000)
        assertEquals("No", answer)
        // Answering returns the panel to the card shown before the dialog, two.
        assertEquals("two", cards.currentId)
    }

    @Test
    fun `a progress bar, a menu shortcut and background tasks`() {
        val value = ObservableValue(1)
        val max = ObservableValue(4)
        val bar = JProgressBar().bind(value, max)
        // Two empty round trips let updates the binding posted to the Swing thread, and any they
        // post in turn, run first.
        fun settle() = repeat(2) { SwingUtilities.invokeAndWait { } }
        // A maximum of zero makes the bar indeterminate, until the maximum is back above zero.
        for (m in listOf(4, 0, 4, 0, 4)) {
            max.value = m
            settle()
            assertEquals(m == 0, bar.isIndeterminate)
        }
        // One of four gives 2500, a quarter of a 0 to 10 000 scale.
        assertEquals(2500, bar.value)

        val item = JMenuItem().setAction("New", 'n') { }
        // The mnemonic letter also becomes the accelerator, with the platform's menu shortcut
        // modifier.
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().menuShortcutKeyMask), item.accelerator)

        var result: String? = "none"
        // result starts non-null so the wait can see whenDone deliver the work's null.
        SwingTask<String?> { null }.apply { whenDone { result = it } }.execute()
        waitUntil { result == null }

        // A failure in swingWork is reported on the Swing thread.
        val reported = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler is swapped in to catch the report and restored in finally, so later
        // tests keep the usual one.
        Thread.setDefaultUncaughtExceptionHandler { _, ex -> synchronized(reported) { reported.add(ex) } }
        try {
            swingWork<Unit> { throw IllegalStateException("failed") }
            // The IllegalStateException arrives wrapped, as the cause of the reported throwable.
            waitUntil { synchronized(reported) { reported.any { it.cause is IllegalStateException } } }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
