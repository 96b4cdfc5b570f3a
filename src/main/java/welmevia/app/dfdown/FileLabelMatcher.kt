/*
 * Matches only a JLabel whose text is exactly "File:", nothing longer.
 */
package welmevia.app.dfdown

import java.awt.Component

import javax.swing.JLabel

object FileLabelMatcher : (Component) -> Boolean {
    override fun invoke(component: Component) = component is JLabel && component.text == "File:"
}
