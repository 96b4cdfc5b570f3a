/*
 * Toggles the DisclosurePanel that encloses a clicked label; the cast throws if no such ancestor
 * is found.
 */
package welmevia.app.dfdown

import welmevia.shared.swing.DisclosurePanel
import welmevia.shared.swing.findParent
import javax.swing.JLabel

class DisclosureToggleHandler: (JLabel) -> Unit {

  override fun invoke(label: JLabel) {
    val panel = label.findParent {
      it is DisclosurePanel
    } as DisclosurePanel

    panel.toggle()
  }
}
