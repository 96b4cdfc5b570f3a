package welmevia.shared.swing

import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Image
import javax.swing.JPanel

/**
 * A panel that paints an image behind its children.
 */
class BackgroundPanel(val image: Image, val style: Style) : JPanel(BorderLayout()) {

    enum class Style { TILED }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val w = image.getWidth(null)
        val h = image.getHeight(null)
        if (w <= 0 || h <= 0) return
        // TILED repeats the image across the whole panel, row by row.
        for (y in 0 until height step h)
            for (x in 0 until width step w)
                g.drawImage(image, x, y, null)
    }
}
