/*
 * Shows the worker's current file name on the label and as its tooltip, or blanks both while the
 * worker is idle.
 */
package welmevia.app.dfdown

import javax.swing.JLabel

class WorkerLabelUpdater(private val worker: DownloadWorker) : (JLabel) -> Unit {
  override fun invoke(label: JLabel) {
    if (!worker.working.value) {
      label.text = ""
    }
    else
      label.text = worker.item.value.file.name

    label.toolTipText = label.text
  }
}
