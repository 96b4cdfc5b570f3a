package welmevia.app.dfdown

import java.awt.Frame
import java.awt.event.WindowEvent
import java.awt.event.WindowStateListener

import javax.swing.JFrame

/**
 * Puts the frame back to its normal state and re-packs it whenever it gets maximized.
 */
class StateResetListener(val frame: JFrame) : WindowStateListener {
    /**
     * A null event gives a null state, which never equals Frame.MAXIMIZED_BOTH, so nothing changes.
     */
    override fun windowStateChanged(event: WindowEvent?) {
        if (event?.newState == Frame.MAXIMIZED_BOTH) {
            frame.extendedState = Frame.NORMAL
            // pack() resizes the frame back to its preferred size after leaving the maximized
            // state.
            frame.pack()
        }
    }
}
