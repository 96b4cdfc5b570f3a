/*
 * Sets the frame title to the quoted new name followed by the fixed text, ignoring the old name.
 */
package welmevia.app.dfdown

import javax.swing.JFrame

class FrameTitleUpdater(private val staticText: String) : (JFrame, String, String) -> Unit {
    override fun invoke(frame: JFrame, old: String, newName: String) {
        frame.title = "\"" + newName + "\" " + staticText
    }
}
