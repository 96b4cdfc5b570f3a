package welmevia.shared.log

import welmevia.shared.date.toStringDateCompact
import welmevia.shared.date.toStringDateTimeMills
import welmevia.shared.os.Os
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.Date
import kotlin.jvm.JvmStatic

object KLog {
    var prefix = "app"
    var path: File = Os.getInstance().applicationDataBaseDir
    private var file: File? = null
    private var writer: BufferedWriter? = null
    private var lineBreak: String

    init {
        // Falls back to "\n" if the property is absent.
        lineBreak = System.getProperty("line.separator") ?: "\n"
    }

    fun setAppName(appname: String) {
        prefix = appname
        val nested = File(path, appname)
        if (!nested.exists()) {
            // If mkdir fails, logs stay in the base directory but still use the new prefix.
            if (nested.mkdir()) {
                path = nested;
            }
        } else if (nested.isDirectory) {
            path = nested
        }
    }

    fun log(level: String, message: String) {
        // Serialises callers so lines don't interleave and the file switch isn't raced.
        synchronized(this) {
            val now = Date()
            val fileName = "$prefix-${now.toStringDateCompact()}.log"
            // One log file per day: switch files when the date part of the name changes
            if (file?.name != fileName) {
                writer?.close()
                // Opened in append mode, so a restart on the same day continues that day's file.
                // The name is kept only once it opens, so a failed open is tried again next time.
                val next = File(path, fileName)
                writer = BufferedWriter(FileWriter(next, true))
                file = next
            }
            writer?.append(
                "${now.toStringDateTimeMills()} $level [${Thread.currentThread().name}] $message" +
                        "$lineBreak"
            )?.flush()
        }
    }

    @JvmStatic
    fun info(message: String) {
        log("INFO", message)
    }

    @JvmStatic
    fun warn(message: String) {
        log("WARN", message)
    }

    @JvmStatic
    fun error(message: String) {
        log("ERROR", message)
    }

    fun listLogs(): MutableList<File> {
        // listFiles returns null if path isn't a readable directory; !! then throws.
        return path.listFiles { file: File -> file.name.startsWith(prefix) && file.name.endsWith(".log") }!!
            .toMutableList()
    }
}
