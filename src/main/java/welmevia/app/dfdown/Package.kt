/*
 * Launches the downloader. A trailing "test" argument opens TestFrame; otherwise it sets up
 * logging and the data directory, creates the DownloadApp, and starts a session from a URI
 * delivered by the OS handler or, failing that, from the first argument. Both kinds of session are
 * created on the Swing event thread.
 */
package welmevia.app.dfdown

import welmevia.shared.collections.extensions.tryGet
import welmevia.shared.data.StringUtil
import welmevia.shared.log.KLog
import welmevia.shared.os.AppInfo
import welmevia.shared.os.OpenUriHandler
import welmevia.shared.os.Os
import java.io.File
import javax.swing.SwingUtilities

fun main(vararg args: String?) {

    // Because size must exceed 1, a lone "test" argument does not open test mode and is passed on
    // as the first argument instead.
    if (args.size > 1 && args[args.size - 1].equals("test")) {
        TestFrame()
    } else {
        val appInfo = AppInfo.getInstance()
        val name = appInfo.getDisplayName() ?: "DF Studio Downloader"
        val id = appInfo.getAppId() ?: "com.dfstudio.downloader"

        // The data directory is the app id, placed under the OS application data base directory.
        val appDataDir = File(Os.getInstance().applicationDataBaseDir, id)
        KLog.setAppName(id)
        KLog.info("\n")
        KLog.info("Starting up...")

        val app = DownloadApp(appDataDir, id, name)

        Os.getInstance().registerOpenUriHandler(object : OpenUriHandler {
            override fun onOpenUri(uri: String) {
                KLog.info("Handling URI: ${uri}")
                SwingUtilities.invokeLater {
                    app.newSession(StringUtil.tailFirst(uri, ":"))
                }

            }
        })

        // Give a pending open-URI request time to arrive before falling back to the command line argument
        Thread.sleep(500)

        if (app.sessions.isEmpty()) {
            SwingUtilities.invokeLater {
                val url = args.tryGet(0)
                app.newSession(url)
            }
        }
    }
}
