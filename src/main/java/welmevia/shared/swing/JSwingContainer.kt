/*
 * Implementers expose a panel, and +component inside them adds to it.
 */
package welmevia.shared.swing

import javax.swing.JComponent
import javax.swing.JPanel

interface JSwingContainer {

    val panel: JPanel

    operator fun JComponent.unaryPlus() {
        panel.add(this)
    }
}
