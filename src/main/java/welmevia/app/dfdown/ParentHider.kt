/*
 * Hides a component's parent; a component with no parent is left as it is.
 */
package welmevia.app.dfdown

import java.awt.Component

object ParentHider : (Component) -> Unit {
    override fun invoke(component: Component) {
        component.parent?.isVisible = false
    }
}
