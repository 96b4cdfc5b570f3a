/*
 * Fills a dialog card with a fixed out-of-date message and Update and Cancel options.
 */
package welmevia.app.dfdown

import welmevia.shared.swing.JDialogCard

object UpdatePrompt : (JDialogCard) -> Unit {
    override fun invoke(card: JDialogCard) {
        card.body = "Your software is out of date. Please update before continuing."
        card.options = arrayOf("Update", "Cancel")
    }
}
