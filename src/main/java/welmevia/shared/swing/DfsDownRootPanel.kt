/*
 * Open subclass of JBorderPanel that adds no members of its own.
 */
package welmevia.shared.swing

open class DfsDownRootPanel : JBorderPanel()
