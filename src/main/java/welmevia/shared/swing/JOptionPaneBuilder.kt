/*
 * Builds and shows a modal option dialog; the badge and setTitle methods return the builder so
 * calls can be chained, and show() reads the collected fields.
 */
package welmevia.shared.swing

import java.awt.Component
import javax.swing.JOptionPane

class JOptionPaneBuilder(val owner: Component) {
    /**
     * JOptionPane.PLAIN_MESSAGE, so there is no icon until a badge method runs.
     */
    var badge: Int = JOptionPane.PLAIN_MESSAGE
    var title: String = ""
    var body: Any = ""
    var options: Array<String> = arrayOf("Ok", "Cancel")

    fun badgeInfo(): JOptionPaneBuilder {
        badge = JOptionPane.INFORMATION_MESSAGE
        return this
    }

    fun badgeError():  JOptionPaneBuilder {
        badge = JOptionPane.ERROR_MESSAGE
        return this
    }

    fun badgeQuestion():  JOptionPaneBuilder {
        badge = JOptionPane.QUESTION_MESSAGE
        return this
    }

    fun setTitle(title: String): JOptionPaneBuilder {
        this.title = title
        return this
    }

    /**
     * Returns the label of the clicked button, which is shown preselected when it is the first
     * option; closing the dialog gives a negative index, which becomes null.
     */
    fun show(): String? {
        val result = JOptionPane.showOptionDialog(owner, body, title, JOptionPane.DEFAULT_OPTION, badge,
                null, options, options[0])
        if(result < 0)return null
        return options[result]
    }
}
