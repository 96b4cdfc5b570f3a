/*
 * Builds a Swing menu bar with File and Help menus, wiring items to two replaceable callbacks and
 * to OS actions. Callers assign onNewDownloader and onShowOptions; until then those items do
 * nothing. Help items open the log file, a website, or a dialog of app, Java and OS details.
 */
package welmevia.app.dfdown

import welmevia.shared.log.KLog
import welmevia.shared.os.AppInfo
import welmevia.shared.os.Os
import welmevia.shared.swing.build
import welmevia.shared.swing.getJFrame
import welmevia.shared.swing.onAction
import welmevia.shared.swing.onClick
import welmevia.shared.swing.popInfo
import java.awt.event.KeyEvent
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JSeparator

class DfsDownMenu(val appName: String) {
    val os = Os.getInstance()
    var onShowOptions: () -> Unit = {}
    var onNewDownloader: () -> Unit = {}

    fun toMenu(): JMenuBar {

        val menu: JMenuBar = JMenuBar()
        menu.build {
            +JMenu("File").build {
                +JMenuItem("New").onAction(KeyEvent.VK_N){
                    onNewDownloader()
                }
                +JSeparator()

                // Mac gets "Preferences" with the comma shortcut, other systems "Options" with O;
                // both run the same callback.
                if (os.isMac) +JMenuItem("Preferences").onAction(KeyEvent.VK_COMMA){
                    onShowOptions()
                }
                else +JMenuItem("Options").onAction(KeyEvent.VK_O){
                    onShowOptions()
                }
            }

            +JMenu("Help").build {

                +JMenuItem("System Info").onClick{
                    // The bar itself is passed so showSystemInfo can locate its enclosing frame.
                    showSystemInfo(menu)
                }

                +JMenuItem("Show Logs").onClick{
                    os.openFile(KLog.path)
                }

                +JMenuItem("Feedback & Support Website").onClick{
                    os.open("http://feedback.example")
                }
            }
        }
        return menu
    }

    fun showSystemInfo(menu:JMenuBar){
        AppInfo.getInstance().let { info ->
            val beta = if(info.isBeta()) "-BETA" else ""
            // For example, revision "r5" on a beta gives " (r5-BETA)"; an empty revision also
            // drops the beta marker.
            val revision = if(info.getRevision().isNotEmpty()) " (${info.getRevision()}$beta)" else ""
            val appI = "App:  ${info.getVersion()}$revision, ${info.getBuildDate()}\n"
            val javaI = "Java:  ${info.getJavaInfo()}\n"
            val osI = "OS:  ${os.getOsInfo()}\n"
            val msg = "$appI$javaI$osI"
            // If the bar is not inside a frame, no dialog is shown.
            menu.getJFrame()?.let {frame->
                frame.popInfo("System Info", msg)
            }
        }
    }
}
