package welmevia.shared.swing

import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout

/**
 * A FlowLayout that wraps its rows to the container's width and reports the height of the wrapped
 * rows, so a parent gives it room for all of them.
 */
class WrapLayout(align: Int) : FlowLayout(align) {
    companion object {
        const val LEFT = FlowLayout.LEFT
        const val RIGHT = FlowLayout.RIGHT
        const val CENTER = FlowLayout.CENTER
    }

    override fun preferredLayoutSize(target: Container): Dimension = layoutSize(target, true)

    override fun minimumLayoutSize(target: Container): Dimension = layoutSize(target, false)

    private fun layoutSize(target: Container, preferred: Boolean): Dimension {
        synchronized(target.treeLock) {
            val insets = target.insets
            // Before the first layout the width is 0: then everything goes on one row.
            val width = if (target.width > 0) target.width else Int.MAX_VALUE
            val maxRow = width - insets.left - insets.right - hgap * 2
            val size = Dimension(0, 0)
            var rowWidth = 0
            var rowHeight = 0
            for (comp in target.components) {
                if (!comp.isVisible) continue
                val d = if (preferred) comp.preferredSize else comp.minimumSize
                if (rowWidth > 0 && rowWidth + hgap + d.width > maxRow) {
                    size.width = maxOf(size.width, rowWidth)
                    size.height += rowHeight + vgap
                    rowWidth = 0
                    rowHeight = 0
                }
                rowWidth += (if (rowWidth > 0) hgap else 0) + d.width
                rowHeight = maxOf(rowHeight, d.height)
            }
            size.width = maxOf(size.width, rowWidth) + insets.left + insets.right + hgap * 2
            size.height += rowHeight + insets.top + insets.bottom + vgap * 2
            return size
        }
    }
}
