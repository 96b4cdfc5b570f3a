/*
 * A JPanel with a fixed rows-by-cols GridLayout that returns itself as its panel.
 */
package welmevia.shared.swing

import java.awt.GridLayout
import javax.swing.JPanel

class JGridPanel(rows: Int, cols: Int): JPanel(GridLayout(rows, cols)), JSwingContainer {
    override val panel = this
}
