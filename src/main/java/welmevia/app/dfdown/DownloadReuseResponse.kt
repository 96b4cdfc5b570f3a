/*
 * Fills a dialog card shown when the download target name is already taken. The user can change
 * session.projectName by hand, or ask the OS helper for an unused name in session.downloadBase.
 * The user can also continue, and an explanatory note says how existing files are skipped or
 * replaced.
 */
package welmevia.app.dfdown

import welmevia.shared.swing.JBorderPanel
import welmevia.shared.swing.JDialogCard
import welmevia.shared.swing.JFlowPanel
import welmevia.shared.swing.JGridBagPanel
import welmevia.shared.swing.JLabelSelectable
import welmevia.shared.swing.bind
import welmevia.shared.swing.onClick
import welmevia.shared.swing.setPadding

import java.awt.Color
import java.awt.Font
import java.io.File

import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JTextField

class DownloadReuseResponse(private val session: DownloadSession, private val folder: File) : (JDialogCard) -> Unit {

    override fun invoke(card: JDialogCard) {

        val panel = JBorderPanel().apply { setPadding(15) }

        JGridBagPanel().apply {

            anchorLineStart().columnSpan(2)
            +JFlowPanel.left().apply {
                +JLabel().apply {
                    // Combining the current style with BOLD keeps any italic bit while adding
                    // bold.
                    font = font.deriveFont(font.style or Font.BOLD)
                    // isDirectory is false for plain files and also for missing paths, so both get
                    // the file wording.
                    text = if (folder.isDirectory)
                        session.context.os.directoryName + " already exists"
                    else
                        "File with same name already exists"
                }
            }
            nextLine()

            fillWidth().anchorLineStart()
            +JTextField(25).bind(session.projectName)
            fillFixed().anchorLineStart()
            +JButton("Find Unused Name").onClick {
                // Only the name of the returned file is stored, so projectName stays a bare name
                // rather than a path under downloadBase.
                session.projectName.value = session.context.os.findNew(File(session.downloadBase.value),
                        session.projectName.value).name
            }
            nextLine()

            anchorLineStart().columnSpan(2).fillWidth()
            +JLabelSelectable().apply {
                text = "When downloading to an existing folder, files with the same name and filesize are skipped, allowing a previously-started download to resume without re-downloading. Files with the same name but different size are replaced, allowing for getting updated versions of files."
                // Keeps the label's font family but sets plain style and size 11 for the smaller
                // note.
                font = Font(font.name, Font.PLAIN, 11)
                foreground = Color(60, 60, 60)
            }

            panel.north = this
        }

        card.options = arrayOf("Continue", "Close")
        card.body = panel
    }
}
