/*
 * Refreshes a button to show the current download base: its last path segment as text, e.g.
 * /home/u/dl gives dl, plus the chooser's icon for it.
 */
package welmevia.app.dfdown

import java.io.File

import javax.swing.JButton
import javax.swing.JFileChooser

internal class DownloadBaseButtonUpdater(
  private val chooser: JFileChooser,
  private val lineSpacing: Int,
  private val response: DownloadLocationResponse
) : (JButton) -> Unit {
  override fun invoke(button: JButton) {
    val file = File(response.session.downloadBase.value)
    button.text = file.name
    button.icon = chooser.getIcon(file)
  }
}
