/*
 * The panel holds at most one child, in its centre, picked by disclosed. Setting either component,
 * or calling toggle, rebuilds the content. A toggle also asks the top-level window to repack
 * through attemptPack.
 */
package welmevia.shared.swing

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.TitledBorder

/**
 * Shows its title and either the abridged or the disclosed component; toggle swaps the two.
 */
class DisclosurePanel(title: String) : JPanel(BorderLayout()) {
    var disclosed = false
        private set

    var abridgedComponent: JComponent? = null
        set(value) {
            field = value
            update()
        }

    var disclosedComponent: JComponent? = null
        set(value) {
            field = value
            update()
        }

    init {
        border = TitledBorder(title)
    }

    fun toggle() {
        disclosed = !disclosed
        update()
        topLevelAncestor?.attemptPack()
    }

    private fun update() {
        // The rebuild runs on every setter call, so a null component leaves the panel empty in
        // that state.
        removeAll()
        (if (disclosed) disclosedComponent else abridgedComponent)?.let { add(it, BorderLayout.CENTER) }
        revalidate()
        repaint()
    }
}
