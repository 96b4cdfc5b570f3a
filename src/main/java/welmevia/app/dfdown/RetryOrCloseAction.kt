/*
 * Leaves the button untouched until the run is done, then offers Close when nothing failed, or
 * Retry, which clears the pause flag and reloads the session.
 */
package welmevia.app.dfdown

import welmevia.shared.swing.setAction

import javax.swing.JButton

internal class RetryOrCloseAction(private val session: DownloadSession) : (JButton) -> Unit {
  override fun invoke(button: JButton) {
    if (session.runDone.value) {
      if (session.tracker.failed.value == 0)
        button.setAction("Close") { _, _ -> session.close() }
      else
        button.setAction("Retry") { _, _ ->
          session.paused.value = false
          session.load()
        }
    }
  }
}
