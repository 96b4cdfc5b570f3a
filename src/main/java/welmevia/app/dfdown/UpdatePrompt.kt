package welmevia.app.dfdown

import welmevia.shared.swing.JDialogCard

object UpdatePrompt : (JDialogCard) -> Unit {
    /**
     * A text-only card with two fixed options, "Update" and "Cancel".
     */
    override fun invoke(card: JDialogCard) {
        card.setBody("Your software is out of date. Please update before continuing.")
        card.setOptions(arrayOf("Update", "Cancel"))
    }
}
