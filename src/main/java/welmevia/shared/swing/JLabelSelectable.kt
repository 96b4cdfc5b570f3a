package welmevia.shared.swing

import javax.swing.JTextArea

/**
 * Wrapper to create a JTextArea which can be used as a selectable JLabel
 *
 * @param text: (Optional) default text
 */
class JLabelSelectable(): JTextArea() {
    constructor(text: String): this() {
        setText(text)
    }

    /**
     * Runs before the secondary constructor's setText, so both constructors get the read-only,
     * wrapped, borderless, transparent look.
     */
    init {
        isEditable  = false
        isFocusable = false
        lineWrap = true
        wrapStyleWord = true
        isOpaque = false
        border = null
        caretPosition = 0
    }
}
