/*
 * A card that puts a titled prompt with option buttons into a JCardPanel, then returns to the
 * earlier card once an option is chosen. Building the card registers it under the name "input" and
 * records the card that was showing at that moment. body and options must be set before prompt is
 * called. prompt builds the header, body and buttons inside swingThread and then shows this card.
 * A button click stores its option in the given Var, switches cards back and re-packs the window.
 */
package welmevia.shared.swing

import welmevia.shared.concurrent.BlockingVar
import welmevia.shared.kotlin.SimpleValue
import welmevia.shared.kotlin.Var
import welmevia.shared.log.KLog

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class JDialogCard(val container: JCardPanel, val title: String) : JPanel(BorderLayout()) {

	val CARD_NAME = "input"
	// Card that was showing before this dialog; shown again once an option is chosen
	val CARD_BACK = container.currentId

	/**
	 * This runs after CARD_BACK is read, so registering this card does not change it.
	 */
	init {
		container.set(CARD_NAME, this)
	}

	var body: Any? = null
	var options: Array<String>? = null
		set(value) {
			// Assigning null throws here.
			field = value!!
		}

	fun prompt(result: Var<String>) {
		KLog.info("Prompting...")
		swingThread {
			val body = body!!
			if (title.isNotEmpty()) {
				val header = JFlowPanel.center()
				header.background = Color.BLACK

				val titleLabel = JLabel(title)
				titleLabel.foreground = Color.WHITE
				titleLabel.font = titleLabel.font.deriveFont(Font.BOLD)
				with(header) { +titleLabel }

				this@JDialogCard["North"] = header
			}

			val center = JBorderPanel()

			// A JComponent body is used as it is, and any other value is shown as its toString
			// text.
			if (body is JComponent) center.center = body
			else {
				val label = JLabelSelectable(body.toString())

				label.setPadding(15)

				center.center = label
			}

			this@JDialogCard["Center"] = center

			val south = JFlowPanel.center()

			south.padding {
				left = 15
				right = 15
				bottom = 10
			}

			var first = true
			for (opt in options!!) {
				val button = JButton(opt) onClick {
					result.value = opt
					// Control goes back to the remembered card unless there was none or it was
					// this card, and in that case to the first card.
					if (CARD_BACK != null && CARD_BACK != CARD_NAME)
						container.showCard(CARD_BACK)
					else
						container.showFirst()
                    container.revalidate()
                    container.topLevelAncestor.attemptPack()
                }

				if (first) {
					// The first option becomes the root pane's default button, so Enter picks it.
					container.rootPane?.defaultButton = button
					first = false
				}

				with(south) { +button }
			}

			this@JDialogCard["South"] = south
			container.showCard(CARD_NAME)
            // The panel is laid out again and the window packed, so it fits the new card.
            container.revalidate()
            container.topLevelAncestor.attemptPack()
        }

	}

	fun promptAndWait(): String {
		// Returns the option string that the clicked button stores, through waitForValue.
		val result = BlockingVar("")
		prompt(result)
		return result.waitForValue()
	}

	/**
	 * The chosen option is stored in a local value that is then dropped.
	 */
	fun prompt() {
		val result = SimpleValue("")
		prompt(result)
	}
}
