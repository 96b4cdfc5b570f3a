/*
 * A JPanel on a CardLayout that keeps a name-to-card map and an ordered list of names, so cards
 * can be shown by name, by component or by position. Every add call ends in addImpl, which picks
 * the card's name and records it in both structures before handing it to CardLayout. currentId and
 * currentPos follow whichever card the show methods last displayed.
 */
package welmevia.shared.swing

import welmevia.shared.collections.extensions.positionOf

import java.awt.CardLayout
import java.awt.Component

import javax.swing.JComponent
import javax.swing.JPanel

class JCardPanel : JPanel() {
	private val panel = this
	private val nameToItem = HashMap<String, Component>(3)
	private val posToName = ArrayList<String>(3)
	var currentId: String? = null
		private set

	var currentPos: Int = 0
		private set

	private val layout = CardLayout()
	init {
		setLayout(layout)
	}

	fun set(id: String, element: JComponent) {
		// Only the first id given through set becomes currentId; cards added through add never set
		// it.
		if (currentId == null) currentId = id
		add(element, id)
	}

	fun get(id: String): JComponent? {
		return nameToItem[id] as JComponent?
	}

	/**
	 * Inside with(panel), +comp adds comp with no constraint, so it gets a numeric name.
	 */
	operator fun JComponent.unaryPlus() {
		panel.add(this)
	}

	override fun addImpl(comp: Component, constraints: Any?, index: Int) {
		if (comp !is JComponent) throw IllegalArgumentException("Only JComponents allowed")

		val id: String
		// Cards added without a String constraint are named from their number, e.g. "1" for the
		// first card.
		if (constraints is String) id = constraints
		else id = (posToName.size + 1).toString()

		nameToItem.put(id, comp)
		// An index of -1 means append; otherwise the name is inserted so list positions follow the
		// component order.
		if (index > -1) posToName.add(index, id)
		else posToName.add(id)

		// Passing id as the constraint keeps the CardLayout names the same as the names in
		// posToName.
		super.addImpl(comp, id, index)
	}

	fun showCard(id: String) {
		// An unknown card leaves the current one as it is.
		val pos = posToName.positionOf(id)
		// An id that is not in the list throws before currentId or currentPos change.
		if (pos < 0) {
			throw IllegalArgumentException("Unknown Card \"$id\"")
		}
		currentId = id
		currentPos = pos
		layout.show(this, id)
	}

	fun showCard(card: JComponent) {
		// Cards are matched by identity, and a component that is not a card shows nothing.
		nameToItem.forEach {
			val key = it.key
			val comp = it.value
			if (comp === card) showCard(key)
		}
	}

	fun showFirst() {
		// There must be at least one card, or the index lookup fails.
		currentId = posToName[0]
		currentPos = 0
		layout.show(this, currentId)
	}

	fun showNext() {
		currentPos += 1
		// Positions wrap, so with three cards, next from position 2 goes to position 0.
		if (currentPos >= posToName.size) currentPos = 0
		currentId = posToName[currentPos]
		layout.show(this, currentId)
	}

	fun showPrev() {
		currentPos -= 1
		// Going back from position 0 wraps to the last card.
		if (currentPos < 0) currentPos = posToName.size - 1
		currentId = posToName[currentPos]
		layout.show(this, currentId)
	}

	fun showLast() {
		currentPos = posToName.size - 1
		currentId = posToName[currentPos]
		layout.show(this, currentId)
	}

}
