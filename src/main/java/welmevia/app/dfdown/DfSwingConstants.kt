/*
 * Builds shared Swing fonts and a folder icon once, when the object is first used, from the
 * current look-and-feel's default label font.
 */
package welmevia.app.dfdown

import java.awt.Color
import java.awt.Font
import java.awt.font.TextAttribute
import javax.swing.UIManager

object DfSwingConstants {

    val labelFont = javax.swing.JLabel().font
    /**
     * Size is the label size plus 2.5 points, so a 12-point label font gives a 14.5-point bold
     * font.
     */
    val bigLabelFont = labelFont.deriveFont(hashMapOf(
        TextAttribute.SIZE to labelFont.size + 2.5,
        TextAttribute.WEIGHT to TextAttribute.WEIGHT_BOLD,
        TextAttribute.KERNING to TextAttribute.KERNING_ON,
        TextAttribute.TRACKING to 0,
        TextAttribute.FOREGROUND to Color(50, 50, 50)
    ))
    val buttonFont: Font = Font(labelFont.name, Font.PLAIN, labelFont.size)
    /**
     * UIManager returns null if the look-and-feel has no icon under this key.
     */
    val folderIcon = UIManager.getIcon("FileView.directoryIcon")
}
