/*
 * Rebinds a button to the opposite of the session's pause flag; clicks only flip the flag, so the
 * label changes when this runs again.
 */
package welmevia.app.dfdown

import welmevia.shared.swing.setAction

import javax.swing.JButton

internal class PauseOrResumeAction(private val session: DownloadSession) : (JButton) -> Unit {
  override fun invoke(button: JButton) {
    if (session.paused.value)
      button.setAction("Resume") { _, _ -> session.paused.value = false }
    else
      button.setAction("Pause") { _, _ -> session.paused.value = true }
  }
}
