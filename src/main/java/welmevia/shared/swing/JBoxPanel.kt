/*
 * Panel that stacks its children along one axis with BoxLayout, made through the axisY or axisX
 * factories and given as its own panel.
 */
package welmevia.shared.swing

import javax.swing.BoxLayout
import javax.swing.JPanel

class JBoxPanel(axis: Int) : JPanel(), JSwingContainer {

  companion object {
    fun axisY(): JBoxPanel = JBoxPanel(BoxLayout.Y_AXIS)

    fun axisX(): JBoxPanel = JBoxPanel(BoxLayout.X_AXIS)
  }

  init {
    layout = BoxLayout(this, axis)
  }

  override val panel = this
}
