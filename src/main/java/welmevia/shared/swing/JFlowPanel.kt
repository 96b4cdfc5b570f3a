/*
 * A JPanel with a FlowLayout, built only through the left, right or center factories, which
 * returns itself as its JSwingContainer panel.
 */
package welmevia.shared.swing

import java.awt.FlowLayout
import javax.swing.JPanel

class JFlowPanel private constructor(align: Int): JPanel(FlowLayout(align)), JSwingContainer {
    companion object {
        fun left() = JFlowPanel(FlowLayout.LEFT)
        fun right() = JFlowPanel(FlowLayout.RIGHT)
        fun center() = JFlowPanel(FlowLayout.CENTER)
    }

    override val panel = this
}
