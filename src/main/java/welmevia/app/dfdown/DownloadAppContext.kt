/*
 * Bundles what every download session shares: the config frame, a cached thread pool that callers
 * may replace, a daemon timer that won't keep the JVM alive, app and OS singletons, and classpath
 * resource lookup.
 */
package welmevia.app.dfdown

import welmevia.shared.os.AppInfo
import welmevia.shared.os.Os
import java.net.URL
import java.util.Timer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DownloadAppContext(
    val config: DfsDownConfigFrame,
    val threads: ExecutorService = Executors.newCachedThreadPool()
) {
    val timer = Timer("download-app-timer", true)
    val info = AppInfo.getInstance()
    val os = Os.getInstance()

    fun resource(path: String): URL? = javaClass.getResource(path)
}
