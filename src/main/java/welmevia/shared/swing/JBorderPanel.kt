/*
 * Panel laid out by BorderLayout, with one settable component property for each of the five
 * regions; each property's delegate holds a lambda that adds the given component to that region.
 */
package welmevia.shared.swing

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class JBorderPanel : JPanel(BorderLayout()) {

  var center: JComponent by OnSetProperty<JComponent> { add(it, BorderLayout.CENTER) }

  var north: JComponent by OnSetProperty<JComponent> { add(it, BorderLayout.NORTH) }

  var south: JComponent by OnSetProperty<JComponent> { add(it, BorderLayout.SOUTH) }

  var west: JComponent by OnSetProperty<JComponent> { add(it, BorderLayout.WEST) }

  var east: JComponent by OnSetProperty<JComponent> { add(it, BorderLayout.EAST) }
}
