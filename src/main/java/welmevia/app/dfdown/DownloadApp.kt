/*
 * Builds the app's menu, config frame and shared context, and keeps the list of open download
 * sessions. Menu actions show the config frame or open a session; each session gets an increasing
 * id and a close callback, and the process exits once no session remains.
 */
package welmevia.app.dfdown

import java.io.File
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicInteger

class DownloadApp(
    val dataDir: File,
    val applicationId: String,
    val appName: String,
) {
    val idSeq = AtomicInteger(0)
    val appMenu = DfsDownMenu(appName).apply {
        // config is assigned further down, so this lambda must not run before construction
        // finishes.
        onShowOptions = {
            config.show()
        }
        onNewDownloader = {
            newSession(null)
        }
    }
    val config: DfsDownConfigFrame = DfsDownConfigFrame(dataDir, applicationId, appName, appMenu)
    val context = DownloadAppContext(config)
    val sessions = LinkedList<DownloadSession>()

    fun newSession(inputUrl: String?) {
        // Ids start at 1 and are never reused.
        val id = idSeq.incrementAndGet()
        val session = DownloadSession(
            id,
            context,
            inputUrl,
            appMenu
        ) {
            closeSession(it)
        }
        sessions.add(session)
        // The session is listed before load(), so a close fired during loading still finds it.
        session.load()
    }

    fun closeSession(session: DownloadSession) {
        sessions.removeAll {
            it.id == session.id
        }
        // The application quits once its last session is closed.
        if (sessions.isEmpty()) {
            System.exit(0)
        }
    }
}
