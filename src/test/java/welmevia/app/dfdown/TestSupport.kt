package welmevia.app.dfdown

import java.awt.Component
import java.awt.Container
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

/**
 * The web service's stand-in from stubs/, run as the README runs it, serving the projects under
 * [root] on [port] of 127.0.0.1 (a free one unless given).
 */
class Stub(val root: File, vararg settings: String, val port: Int = ServerSocket(0).use { it.localPort }) : AutoCloseable {
    val base = "http://127.0.0.1:$port"
    private val process = ProcessBuilder(
        listOf(File(System.getProperty("java.home"), "bin/java").path) + settings +
                listOf("stubs/DfServiceStub.java", root.path, port.toString())
    ).redirectErrorStream(true).redirectOutput(File(root, "stub.log")).start()

    init {
        waitUntil(60_000) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

fun tempDir(name: String): File = Files.createTempDirectory(name).toFile()

/**
 * Writes a project under root: each entry is a relative path and its size in bytes.
 */
fun project(root: File, name: String, vararg files: Pair<String, Int>): File {
    val dir = File(root, name)
    files.forEachIndexed { i, (path, size) ->
        File(dir, path).apply { parentFile.mkdirs() }.writeBytes(ByteArray(size) { (it * 7 + i).toByte() })
    }
    return dir
}

fun waitUntil(timeoutMills: Long = 20_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMills
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting")
        Thread.sleep(50)
    }
}

fun Container.all(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

fun Container.showingText(): String = all().filter { it.isShowing }
    .mapNotNull { (it as? JLabel)?.text ?: (it as? JTextComponent)?.text ?: (it as? AbstractButton)?.text }
    .joinToString("\n")

fun Container.button(text: String): AbstractButton {
    var found: AbstractButton? = null
    waitUntil { found = all().filterIsInstance<AbstractButton>().firstOrNull { it.isShowing && it.text == text }; found != null }
    return found!!
}

fun JMenuBar.item(text: String): JMenuItem = (0 until menuCount).flatMap { m -> getMenu(m).let { menu -> (0 until menu.itemCount).mapNotNull { menu.getItem(it) } } }
    .first { it.text == text }

fun click(button: AbstractButton) = SwingUtilities.invokeAndWait { button.doClick() }

fun newApp(downloads: File, threads: Int = 4): DownloadApp =
    DownloadApp(tempDir("data"), "dfdown-test", "Test").apply {
        config.downloadLocation.value = downloads.absolutePath
        config.downloadThreads.value = threads
    }

fun DownloadApp.open(link: String?): DownloadSession {
    SwingUtilities.invokeAndWait { newSession(link) }
    return sessions.last
}

/**
 * The run is done and every file has ended; runDone alone also holds for a moment while a worker
 * takes the last file from the queue.
 */
fun DownloadSession.finished() = runDone.value && tracker.done.value == tracker.total.value

fun assertSameFiles(expected: File, actual: File) {
    expected.walk().filter { it.isFile }.forEach {
        val copy = File(actual, it.relativeTo(expected).path)
        if (!copy.isFile || !copy.readBytes().contentEquals(it.readBytes())) throw AssertionError("$copy differs from $it")
    }
}
