/*
 * Fills a dialog card with the download-location form: a label and button for the download folder,
 * a separator, a project-name text field and a checkbox for saving setups as folders, with OK and
 * Close options. The button follows session.downloadBase through DownloadBaseButtonUpdater and
 * handles clicks with ChooseLocationAction. Both come from the two internal factory methods, which
 * pass this response and the shared row spacing.
 */
package welmevia.app.dfdown

import welmevia.shared.swing.JBorderPanel
import welmevia.shared.swing.JDialogCard
import welmevia.shared.swing.JGridBagPanel
import welmevia.shared.swing.bind
import welmevia.shared.swing.bindChange
import welmevia.shared.swing.onClick
import welmevia.shared.swing.setPadding

import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JSeparator
import javax.swing.JTextField
import javax.swing.SwingConstants

class DownloadLocationResponse(val session: DownloadSession) : (JDialogCard) -> Unit {

    override fun invoke(card: JDialogCard) {
        val panel = JBorderPanel()
        panel.setPadding(10, 20, 40, 20)

        val vSpace = 10 // Vertical space amount in between rows of the grid
        JGridBagPanel().apply {
            // Each chain of constraint calls comes just before the component it lays out.
            anchorLineStart().fillFixed().paddingX(10).paddingY(20)
            +JLabel("Download to:").apply { font = DfSwingConstants.bigLabelFont }
            anchorLineStart().fillFixed()

            // A new chooser is made on each invoke and is given only to the base-change listener.
            val chooser = JFileChooser()
            +JButton().apply { font = DfSwingConstants.buttonFont }
                    .bindChange(session.downloadBase, onChange = locationBaseListener(chooser, vSpace))
                    .onClick(locationClickListener(vSpace))
            nextLine()

            columnSpan(2).fillWidth()
            +JSeparator(SwingConstants.HORIZONTAL)
            nextLine()
            anchorLineStart().fillFixed().paddingX(10).insets(vSpace)
            +JLabel("Save as:").apply { font = DfSwingConstants.bigLabelFont }
            anchorLineStart().fillWidth().insets(vSpace)
            +JTextField().bind(session.projectName)
            nextLine()
            // skip() leaves the label column empty so the checkbox sits under the name field.
            skip().anchorLineStart().insets(vSpace)
            +JCheckBox("Setups as " + session.context.os.directoriesName).bind(session.setupsAsFolders).apply {
                border = null
            }
            nextLine()
            columnSpan(2).fillWidth()
            // Docking the grid at the north keeps it at its preferred height at the top of the
            // padded panel.
            panel.north = this
        }

        card.body = panel
        card.options = arrayOf("OK", "Close")
    }

    internal fun locationBaseListener(chooser: JFileChooser, lineSpacing: Int) = DownloadBaseButtonUpdater(chooser, lineSpacing, this)

    internal fun locationClickListener(lineSpacing: Int) = ChooseLocationAction(this, lineSpacing)
}
