package welmevia.shared.swing

import welmevia.shared.kotlin.or
import welmevia.shared.string.extensions.matches
import welmevia.shared.string.extensions.toBuilder
import java.util.regex.Pattern
import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter

/**
 * Validates each edit against the whole text it would produce, not just the typed piece. Edits
 * that fail are dropped without notice.
 */
class RegexpDocumentFilter(val regexp: String) : DocumentFilter() {

    /**
     * This is compiled once here, so an invalid regexp throws PatternSyntaxException when the
     * filter is constructed.
     */
    val pattern = Pattern.compile(regexp)

    override fun insertString(fb: FilterBypass, offset: Int, input: String, attr: AttributeSet?) {
        // grabbing old text
        val source = fb.document?.getText(0, fb.document?.length ?: 0).or("")
        // grabbing new string builder
        val stringBuilder = source.toBuilder()
        // inserting text into string builder
        stringBuilder.insert(offset, input)
        // getting whole string from string builder
        val newText = stringBuilder.toString()
        // applying pattern matching
        val isMatch = pattern.matches(newText)
        // allowing inserting text
        if(isMatch) super.insertString(fb, offset, input, attr)

    }

    override fun replace(fb: FilterBypass, offset: Int, length: Int, input: String, attrs: AttributeSet?) {
        // grabbing old text
        val source = fb.document?.getText(0, fb.document?.length ?: 0).or("")
        // grabbing new string builder
        val stringBuilder = source.toBuilder()
        // replacing old text with new text.
        stringBuilder.replace(offset, offset + length, input)
        // getting whole string from string builder
        val newText = stringBuilder.toString()
        // applying pattern matching
        val isMatch = pattern.matches(newText)
        // allowing the replacement to occur
        if(isMatch) super.replace(fb, offset, length, input, attrs)
    }

    /**
     * Deletions are checked too: if the pattern rejects the empty string, clearing the whole field
     * is refused.
     */
    override fun remove(fb: FilterBypass, offset: Int, length: Int) {
        // grabbing old text
        val source = fb.document?.getText(0, fb.document?.length ?: 0).or("")
        // grabbing new string builder
        val stringBuilder = source.toBuilder()
        // removing string
        stringBuilder.delete(offset, offset + length)
        // getting whole string from string builder
        val newText = stringBuilder.toString()
        // applying pattern matching
        val isMatch = pattern.matches(newText)
        // allowing delete to occur
        if(isMatch) super.remove(fb, offset, length)
    }
}
