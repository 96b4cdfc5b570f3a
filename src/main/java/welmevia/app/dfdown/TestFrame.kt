/*
 * Builds a Swing demo window in which a top row of controls drives a card panel holding three
 * sample views: a border layout, a flow layout and a large table. The click handlers cast `center`
 * back to `JCardPanel` when they run, so `center` must stay a `JCardPanel`. The text field is
 * bound to `cardName`, which the Use and Show buttons read as a card name or as message text.
 */
package welmevia.app.dfdown

import welmevia.shared.kotlin.ObservableValue
import welmevia.shared.kotlin.inThread
import welmevia.shared.swing.JBorderPanel
import welmevia.shared.swing.JCardPanel
import welmevia.shared.swing.JFlowPanel
import welmevia.shared.swing.build
import welmevia.shared.swing.bind
import welmevia.shared.swing.onClick
import welmevia.shared.swing.onCloseExit
import welmevia.shared.swing.menu
import welmevia.shared.swing.root
import welmevia.shared.swing.showMessage

import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.table.AbstractTableModel

class TestFrame {
    val frame: JFrame = JFrame("Frame Name").apply {
        onCloseExit()
        this.menu = JMenuBar().build {
            +JMenu("Pack").build {
                +JMenuItem("Pack").onClick {
                    // Inside `build` the receiver is the menu, so `this@apply` is needed to reach
                    // the frame.
                    this@apply.pack()
                }
            }
        }
        val borderPanel = JBorderPanel().apply {
            val flowPanel = JFlowPanel.left()
            // Starts empty; the bound text field writes into it and the Use and Show handlers read
            // it when clicked.
            val cardName = ObservableValue("")
            // The handlers look up `center` at click time, so they work even though `center` is
            // assigned only after they are created.
            with(flowPanel) {
                +JButton("|<").onClick { (center as JCardPanel).showFirst() }
                +JButton("<").onClick { (center as JCardPanel).showPrev() }
                +JButton(">").onClick { (center as JCardPanel).showNext() }
                +JButton(">|").onClick { (center as JCardPanel).showLast() }
                +JTextField(10).bind(cardName)
                +JButton("Use").onClick {
                    (center as JCardPanel).showCard(cardName.value)
                }
                +JButton("Show").onClick { inThread("show-message") { (center as JCardPanel).showMessage("Info", cardName.value, "Continue") } }
            }
            north = flowPanel
            center = JCardPanel().apply {
                set("border", JBorderPanel().apply {
                    north = JButton("North")
                    west = JButton("West")
                    east = JButton("East")
                    center = JButton("Center")
                    south = JButton("South")
                })
                set("flow", JFlowPanel.center().apply {
                    +JButton("1")
                    +JButton("2")
                })

                val table = JTable().apply {
                    // 1000 x 1000 cells labelled "row-col"
                    model = object : AbstractTableModel() {
                        // Holds 1000 rows of 1000 strings, all built when the model is created;
                        // for example, the cell at row 3, column 7 is "3-7".
                        val data = Array(1000) { i ->
                            Array(1000) { j ->
                                "$i-$j"
                            }
                        }

                        // Reads the size of the first row, so `data` must have at least one row.
                        override fun getColumnCount() = data[0].size
                        override fun getRowCount() = data.size
                        override fun getValueAt(row: Int, col: Int): Any? = data[row][col]
                    }
                    setShowGrid(false)
                    tableHeader = null
                    rowSelectionAllowed = false
                    columnSelectionAllowed = false
                }
                set("table", JScrollPane(table))
                // Lets the table stretch to the scroll pane's full height.
                table.fillsViewportHeight = true
            }
        }

        root = borderPanel
        isVisible = true
        pack()
    }
}
