/*
 * Matches only a JLabel whose text is exactly "File Format:".
 */
package welmevia.app.dfdown

import java.awt.Component

import javax.swing.JLabel

object FileFormatLabelMatcher : (Component) -> Boolean {
    override fun invoke(component: Component) = component is JLabel && component.text == "File Format:"
}
