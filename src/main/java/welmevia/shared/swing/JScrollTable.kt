/*
 * Wraps a JTable in a scroll pane and keeps the table reachable through the table property.
 */
package welmevia.shared.swing

import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.TableModel

class JScrollTable(val table: JTable): JScrollPane(table) {

    companion object {
        fun forData(model: TableModel): JScrollTable {
            return JScrollTable(JTable(model))
        }
    }
}
