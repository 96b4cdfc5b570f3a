/*
 * A fluent panel over GridBagLayout that keeps a cursor (row, col) and a set of pending constraint
 * values, which the setter methods change and return this for chaining. Each add builds
 * GridBagConstraints from that state and places the component. It then moves col past the
 * component's span and clears the per-component settings, but keeps the weights. nextLine starts a
 * new row at column 0. build runs a lambda on the panel so that components can be added in order
 * with unary plus.
 */
package welmevia.shared.swing

import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JPanel

class JGridBagPanel: JPanel(GridBagLayout()) {
    private val panel = this

    /**
     * row and col give the cell the next add fills; only skip, nextLine and add move them.
     */
    private var row = 0
    private var col = 0
    private var rowSpan = 1
    private var colSpan = 1
    /**
     * Only the fill methods change the weights, and reset leaves them alone, so they carry over to
     * later components.
     */
    private var weightX = 0.0
    private var weightY = 0.0
    private var anchor = GridBagConstraints.CENTER
    private var fill = GridBagConstraints.NONE
    private var _insets = Insets(0,0,0,0)
    private var paddingX = 0
    private var paddingY = 0

// ============================================ Skip / Newline =============================================== 

    fun skip(): JGridBagPanel {
        // Moves by the current colSpan, so from col 1 with columnSpan(3) the cursor goes to col 4,
        // leaving those cells empty if nothing was added.
        col+=colSpan
        return this
    }

    fun nextLine(): JGridBagPanel {
        // row always goes up by one, even after rowSpan(2), so the cell below a two-row component
        // is still covered by it.
        row++
        col=0
        return this
    }

// ===============================================  Setters ================================================== 

    fun insets(top: Int = 0, left: Int = 0, bottom: Int = 0, right: Int = 0): JGridBagPanel {
        // Every omitted argument becomes 0, so insets(left = 5) also clears an earlier top inset.
        _insets = Insets(top,left,bottom,right)
        return this
    }

    fun paddingX(padding: Int): JGridBagPanel {
        // Passed as ipadx, so it adds to the component's own size rather than the space around it.
        paddingX = padding
        return this
    }

    fun paddingY(padding: Int): JGridBagPanel {
        paddingY = padding
        return this
    }

    fun paddingReset(): JGridBagPanel {
        paddingX = 0
        paddingY = 0
        return this
    }

// ================================================ Resets  ================================================== 

    // Weights are left as they are
    fun reset(): JGridBagPanel {
        // add calls this after every component, so span, fill, anchor, insets and padding apply to
        // one component only. After fillWidth, the next component gets NONE fill but still weightX
        // 1.0, so it takes extra space without stretching.
        rowSpan = 1
        colSpan = 1
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.CENTER
        _insets = Insets(0,0,0,0)
        paddingX = 0
        paddingY = 0
        return this
    }

    fun columnSpan(cols: Int): JGridBagPanel{
        colSpan = cols
        return this
    }

    fun rowSpan(rows: Int): JGridBagPanel{
        rowSpan = rows
        return this
    }

// ================================================= Anchors  ================================================= 

    fun anchor(gridBagAnchorConstraint: Int): JGridBagPanel {
        // Any GridBagConstraints anchor constant is passed through to the constraints unchecked.
        anchor = gridBagAnchorConstraint
        return this
    }

    // For orientation        LINE START, LINE END force items to orient left to right or right to left,
    //                           typically based on the locale. In a left-to-right text, LINE START is equivalent to WEST.
    // For Predefined Values  FIRST LINE START puts the component on the top line,
    //                           in the left corner for a left to right orientation, and the right corner for a right to left orientation
    fun anchorLineStart()       = anchor(GridBagConstraints.LINE_START)
    fun anchorLineEnd()         = anchor(GridBagConstraints.LINE_END)
    fun anchorFirstLineStart()  = anchor(GridBagConstraints.FIRST_LINE_START)
    fun anchorFirstLineEnd()    = anchor(GridBagConstraints.FIRST_LINE_END)

    // For absolute positioning
    fun anchorWest()            = anchor(GridBagConstraints.WEST)
    fun anchorNorthWest()       = anchor(GridBagConstraints.NORTHWEST)
    fun anchorNorth()           = anchor(GridBagConstraints.NORTH)
    fun anchorNorthEast()       = anchor(GridBagConstraints.NORTHEAST)
    fun anchorEast()            = anchor(GridBagConstraints.EAST)
    fun anchorSouthEast()       = anchor(GridBagConstraints.SOUTHEAST)
    fun anchorSouth()           = anchor(GridBagConstraints.SOUTH)
    fun anchorSouthWest()       = anchor(GridBagConstraints.SOUTHWEST)
    fun anchorCenter()          = anchor(GridBagConstraints.CENTER)    // default

// ===================================================  Fills ================================================== 

    fun fillFixed(): JGridBagPanel {
        // Each fill method sets the fill mode and the matching weights together.
        fill = GridBagConstraints.NONE
        weightX = 0.0
        weightY = 0.0
        return this
    }

    fun fillWidth(): JGridBagPanel {
        fill = GridBagConstraints.HORIZONTAL
        weightX = 1.0
        weightY = 0.0
        return this
    }

    fun fillHeight(): JGridBagPanel {
        fill = GridBagConstraints.VERTICAL
        weightX = 0.0
        weightY = 1.0
        return this
    }

    fun fillBoth(): JGridBagPanel {
        fill = GridBagConstraints.BOTH
        weightX = 1.0
        weightY = 1.0
        return this
    }

// ================================================= Add / Override  =============================================== 

    override fun add(component: Component): Component {
        // A new constraints object is built on each call, so later state changes don't alter
        // components already added.
        val constraint = GridBagConstraints(
            col, row, colSpan, rowSpan,
            weightX, weightY, anchor, fill, _insets, paddingX, paddingY)

        // This resolves to JPanel's add(Component, Object), which is not overridden, so there is
        // no recursion.
        add(component, constraint)

        // skip must run before reset, because reset sets colSpan to 1. From col 0 with span 2, the
        // cursor moves to 2, but it would move only to 1 if the order were swapped.
        skip(); reset()

        return component
    }

    /**
     * The operator is only usable with this panel as the receiver, for example inside build {
     * +JLabel("x") }. Here this is the component and the qualified this is the panel.
     */
    operator fun JComponent.unaryPlus() {
        this@JGridBagPanel.add(this)
    }

    /**
     * It returns Unit, so panel + a + b does not chain.
     */
    operator fun plus(other: JComponent) {
        add(other)
    }


// ================================================           Misc        ================================================ 

    fun build(f: JGridBagPanel.() -> Unit): JGridBagPanel {
        // Runs f with this panel as its receiver and returns the panel, so the result can be
        // nested in another panel's build.
        f()
        return this
    }
}
