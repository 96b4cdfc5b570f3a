/*
 * A panel laid out by WrapLayout that can be created only through its alignment factories.
 */
package welmevia.shared.swing

import javax.swing.JPanel

class JWrapPanel private constructor(align : Int): JPanel(WrapLayout(align)), JSwingContainer {
    companion object {
        fun left() = JWrapPanel(WrapLayout.LEFT)
        fun right() = JWrapPanel(WrapLayout.RIGHT)
        fun center() = JWrapPanel(WrapLayout.CENTER)
    }

    /**
     * Refers to itself, so +component from JSwingContainer adds straight to this panel.
     */
    override val panel: JWrapPanel = this
}
