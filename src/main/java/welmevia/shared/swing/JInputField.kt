package welmevia.shared.swing

import javax.swing.JTextField
import javax.swing.text.PlainDocument

/**
 * Wrapper to create a JTextField which can only receive certain kind of values
 * based on its regexp
 *
 * @param text: Default text
 * @param regexp: Regexp to accept this value
 * @param columns: Columns to allocate
 *
 */
class JInputField(
    val text: Any?, val regexp: String, columns: Int = 0)
    : JTextField(text?.toString() ?: "", columns)
{
    /**
     * The text is set by the superclass constructor before the filter is installed, so the default
     * text is never checked against regexp.
     */
    init {
        val plainDocument = document as PlainDocument
        // An empty regexp leaves the field unfiltered.
        if(regexp.isNotEmpty()) {
            plainDocument.documentFilter = RegexpDocumentFilter(regexp)
            document = plainDocument
        }
    }
}
