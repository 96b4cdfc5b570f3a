/*
 * Opens a folder-only chooser from a button click and stores the approved folder as the session's
 * download base. Before the dialog shows, matched label rows are hidden and, on macOS, shortcut
 * buttons for the home folder and mounted volumes are added. The session frame is repacked
 * afterwards.
 */
package welmevia.app.dfdown

import welmevia.shared.kotlin.withNotNull
import welmevia.shared.swing.JWrapPanel
import welmevia.shared.swing.attemptPack
import welmevia.shared.swing.findFirst
import welmevia.shared.swing.onClick

import java.io.File

import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JSeparator

import java.awt.event.ActionEvent

internal class ChooseLocationAction(
  private val response: DownloadLocationResponse,
  private val lineSpacing: Int
) : (JButton, ActionEvent) -> Unit {
  override fun invoke(
    button: JButton,
    e: ActionEvent
  ) {
    val chooser = JFileChooser()
    chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    chooser.isAcceptAllFileFilterUsed = false
    chooser.findFirst(FileLabelMatcher).withNotNull {
      parent?.isVisible = false
      if (response.session.context.os.isMac()) {
        // The !! requires the matched component to have a grandparent; without one the click
        // throws.
        val panel = parent?.parent!!
        val dirs = File("/Volumes").listFiles()
          .filter { f -> f.isDirectory && f.name != "MobileBackups" && f.canonicalPath != "/" }
        // Entries resolving to / are dropped, so two external drives give size 2 and three buttons
        // with home, while a single drive adds no row.
        if (dirs.size > 1) {
          // Offer shortcut buttons for the home folder and each mounted volume
          panel.add(JWrapPanel.center().apply {
            val files = arrayOf(File(System.getProperty("user.home"))) + dirs
            for (f in files)
              +JButton(f.name)
                .apply {
                  font = DfSwingConstants.buttonFont
                  icon = chooser.getIcon(f)
                }.onClick {
                chooser.currentDirectory = f
                chooser.attemptPack()
              }
          })
          panel.add(JSeparator())
        }
      }
    }
    chooser.findFirst(FileFormatLabelMatcher).withNotNull(ParentHider)
    val choice = chooser.showDialog(response.session.frame, "Select")
    // Cancelling keeps the previous download base, even with a folder picked in the list.
    if (choice == JFileChooser.APPROVE_OPTION && chooser.selectedFile != null) {
      var file = chooser.selectedFile
      // Collapses a doubled last segment, e.g. /x/Downloads/Downloads becomes /x/Downloads.
      if (file.parentFile?.name == file.name) file = file.parentFile
      response.session.downloadBase.value = file.absolutePath
    }
    // Runs on every outcome, cancel included.
    response.session.frame.pack()
  }
}
