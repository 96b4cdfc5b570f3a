/*
 * Kotlin extension functions that wire Swing components to callbacks and to Observable values,
 * mostly returning the receiver so calls chain in a builder style. Observable change handlers and
 * timer ticks are handed to swingThread, so component updates happen on the event dispatch thread.
 * Two-way bindings pair a component listener that writes into an ObservableVar with a bindChange
 * handler that writes back, and an AttemptLock sits between the two directions. Other helpers set
 * sizes, borders and padding, walk the component tree up or down, and open JDialogCard prompts on
 * a JCardPanel that return promptAndWait's String result.
 */
package welmevia.shared.swing

import welmevia.shared.collections.extensions.tryGet
import welmevia.shared.concurrent.AttemptLock
import welmevia.shared.kotlin.Observable
import welmevia.shared.kotlin.ObservableVal
import welmevia.shared.kotlin.ObservableVar
import welmevia.shared.kotlin.runEvery

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.Insets
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.awt.event.WindowListener
import java.util.Timer

import javax.swing.AbstractAction
import javax.swing.AbstractButton
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JSlider
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.border.EmptyBorder
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener
import javax.swing.event.ChangeEvent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/**
 * Queues f on the event dispatch thread and returns at once, so f runs later, after events already
 * pending.
 */
fun swingThread(f: () -> Unit) {
    SwingUtilities.invokeLater(f)
}

/**
 * Runs f on a SwingWorker background thread and returns without waiting, so component changes
 * inside f need swingThread.
 */
fun <T> swingWork(f: () -> T) {
    // The result of f is discarded; done() calls get() so that an exception from f is rethrown on
    // the Swing thread and reported there.
    object : SwingWorker<T, Int>() {
        override fun doInBackground(): T {
            return f()
        }

        override fun done() {
            get()
        }
    }.execute()
}

/**
 * Only Frames are packed; any other Container is left untouched, so calling this on a panel does
 * nothing.
 */
fun <T : Container> T.attemptPack() {
    if (this is Frame) this.pack()
}

/**
 * f receives old and new values on the Swing thread, and unlike bindChange it is not run for the
 * current value at bind time.
 */
fun <V> JFrame.bindValue(prop: ObservableVal<V>, f: JFrame.(V, V) -> Unit): JFrame {
    prop.onChange { old, new ->
        swingThread { f(this, old, new) }
    }
    return this
}

/**
 * Runs [onChange] on the Swing thread whenever any of [props] changes, and once immediately.
 */
fun <T : JComponent> T.bindChange(vararg props: Observable<*>, onChange: T.() -> Unit): T {
    for (prop in props) {
        prop.onChange { _, _ ->
            swingThread { onChange(this) }
        }
    }
    // This first call runs on the calling thread, not through swingThread, and happens before any
    // change has occurred.
    onChange(this)
    return this
}

/**
 * The 1000L literal makes the product a Long, so seconds = 3,000,000 gives 3,000,000,000 ms
 * instead of overflowing Int.
 */
fun <T : JComponent> T.every(timer: Timer, seconds: Int, f: (T) -> Unit): T {
    // Seconds become milliseconds; f is called through swingThread, on the Swing thread.
    timer.runEvery(seconds * 1000L) { swingThread { f(this) } }
    return this
}

/**
 * Same as the JFrame version, but f gets the component as an argument rather than as its receiver.
 */
fun <T : JComponent, V> T.bindValue(prop: ObservableVal<V>, f: (T, V, V) -> Unit): T {
    prop.onChange { old, new ->
        swingThread { f(this, old, new) }
    }
    return this
}

fun <T : JMenuItem> T.setAction(name: String, key: Char, f: () -> Unit): T {
    val action = object : AbstractAction(name) {
        override fun actionPerformed(e: ActionEvent) {
            f()
        }
    }
    // menuShortcutKeyMask is the platform's menu modifier, Ctrl on most systems and Cmd on macOS.
    // The stroke is a key press of the key's code; a typed char with the modifier held never comes.
    action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(key.code), Toolkit.getDefaultToolkit().menuShortcutKeyMask))
    // This resolves to the member setAction(Action), which takes the item's text and accelerator
    // from the action.
    setAction(action)
    return this
}

/**
 * keyIntValue is a virtual key code, such as KeyEvent.VK_S, combined with the menu modifier; f is
 * added as a listener, so repeated calls stack handlers.
 */
fun <T : JMenuItem> T.onAction(keyIntValue: Int, f: () -> Unit): T {
    val toolkit = Toolkit.getDefaultToolkit()
    accelerator = KeyStroke.getKeyStroke(keyIntValue, toolkit.menuShortcutKeyMask)
    addActionListener { f() }
    return this
}

/**
 * Declared infix so it reads as `button onClick { ... }`; f runs with the button as receiver and
 * gets the event.
 */
infix fun <T : AbstractButton> T.onClick(f: T.(ActionEvent) -> Unit): T {
    addActionListener { f(this, it) }
    return this
}

/**
 * Replaces the button's action, so its text becomes text; self holds the button because inside the
 * object `this` is the action.
 */
fun <T : AbstractButton> T.setAction(text: String, f: (T, ActionEvent) -> Unit): T {
    val self = this
    val action = object : AbstractAction(text) {
        override fun actionPerformed(e: ActionEvent) {
            f(self, e)
        }
    }
    setAction(action)
    return this
}

/**
 * All three callbacks forward to f, so inserts, removals and attribute changes all reach it;
 * setText on a non-empty field usually fires a removal and then an insertion. The listener is tied
 * to the current document, and nothing is registered if it is null.
 */
fun <T : JTextComponent> T.onChange(f: (DocumentEvent) -> Unit): T {
    document?.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) {
            f(e)
        }

        override fun removeUpdate(e: DocumentEvent) {
            f(e)
        }

        override fun changedUpdate(e: DocumentEvent) {
            f(e)
        }
    })
    return this
}

/**
 * Only mouseClicked forwards, and f gets the component, not the event.
 */
fun <T : Component> T.onMouseClick(f: (T) -> Unit): T {
    addMouseListener(object : MouseListener {
        override fun mouseClicked(e: MouseEvent) {
            f(this@onMouseClick)
        }

        override fun mouseReleased(e: MouseEvent) = Unit

        override fun mouseEntered(e: MouseEvent) = Unit

        override fun mouseExited(e: MouseEvent) = Unit

        override fun mousePressed(e: MouseEvent) = Unit
    })
    return this
}

/**
 * Change events also fire while the knob is being dragged; f runs with the slider as receiver.
 */
fun JSlider.onChange(f: JSlider.(ChangeEvent) -> Unit): JSlider {
    addChangeListener { f(this, it) }
    return this
}

/**
 * "Done" here means focus loss only, with no handling of Enter.
 */
fun <T : JComponent> T.onDone(f: (T) -> Unit): T {
    return onFocusLoss(f)
}

fun <T : JComponent> T.onFocusLoss(f: (T) -> Unit): T {
    this.addFocusListener(object : FocusListener {
        override fun focusGained(e: FocusEvent) = Unit

        override fun focusLost(e: FocusEvent) {
            f(this@onFocusLoss)
        }
    })
    return this
}

fun <T : JComponent> T.focus(): T {
    this.addAncestorListener(object : AncestorListener {
        // Remembers the Frame that last got the focus listener, so being re-added under the same
        // Frame does not stack another; a different Frame gets its own listener.
        var focusFrame: Frame? = null

        override fun ancestorAdded(event: AncestorEvent?) {
            // Focus is requested each time the component enters a hierarchy, and again whenever
            // the top-level Frame regains window focus; the Frame gets that listener only once.
            requestFocusInWindow()

            val frame = topLevelAncestor
            if (frame is Frame && frame != focusFrame) {
                focusFrame = frame
                frame.addWindowFocusListener(object : WindowFocusListener {
                    override fun windowGainedFocus(e: WindowEvent?) {
                        requestFocusInWindow()
                    }

                    override fun windowLostFocus(e: WindowEvent?) {
                    }
                })
            }
        }

        override fun ancestorRemoved(event: AncestorEvent?) {
        }

        override fun ancestorMoved(event: AncestorEvent) {
        }
    })
    return this
}

fun <T: JCheckBox> T.bind(v: ObservableVar<Boolean>): T {
    this.isSelected = v.value
    // the lock keeps the two update directions from re-triggering each other
    val lock = AttemptLock()

    // The observable is written only when the values differ, so a click that leaves them equal
    // causes no change notification.
    this.onClick {
        if(v.value != isSelected) {
            lock.use { v.value = isSelected }
        }
    }

    // bindChange also runs this once at once, setting isSelected from v.value again.
    this.bindChange(v) {
        lock.use { isSelected = v.value }
    }
    return this
}

fun <T: JTextComponent> T.bind(v: ObservableVar<String>): T {
    this.text = v.value
    // the lock keeps the two update directions from re-triggering each other
    val lock = AttemptLock()

    // Writes back only when the field text differs from the stored value.
    this.onChange {
        if(v.value != text) {
            // A null text is stored as the empty string, because the variable holds a non-null
            // String.
            lock.use { v.value = text ?: "" }
        }
    }

    this.bindChange(v) {
        lock.use { text = v.value }
    }
    return this
}

/**
 * One-way: the label follows v, both now and on each change.
 */
fun <T: JLabel> T.bind(v: ObservableVar<String>): T {
    this.bindChange(v) {
        text = v.value
    }
    return this
}

/**
 * Maps value/max onto a fixed 0..10000 scale so fractional progress shows; value 3 with max 8
 * gives 3 / 8 * 10000 = 3750.
 */
fun <T: JProgressBar, N: Number> T.bind(value: ObservableVal<N>, max: ObservableVal<N>): T {
    this.bindChange(value, max) {
        val e = this
        // Queuing the work means even the immediate first run from bindChange updates the bar on
        // the Swing thread, after the current call returns.
        swingThread {
            val maxNumber = max.value.toFloat()
            val range = 10000
            val v = (value.value.toFloat() / maxNumber * range).toInt()

            // Integer truncation makes any max below 1, such as 0.5, count as zero and switch the
            // bar to indeterminate.
            if(maxNumber.toInt() == 0){
                e.isIndeterminate = true
            }
            else {
                e.isIndeterminate = false
                // The range is constant, so in practice maximum is assigned only on the first
                // determinate update.
                if (e.maximum != range) {
                    e.maximum = range
                }

                e.value = v
            }
        }
    }
    return this
}

/**
 * Delegates to the two-value bind with progress.value and progress.max.
 */
fun <T: JProgressBar, N: Number> T.bind(progress: Progress<N>): T {
    return this.bind(progress.value, progress.max)
}

fun DocumentEvent.getText(): String {
   // Reads the whole document from offset 0; a null document yields the empty string.
   return this.document?.getText(0, this.document?.length ?: 0) ?: ""
}

/**
 * Lets a panel be filled as panel[BorderLayout.NORTH] = comp; the arguments are swapped into add's
 * order.
 */
operator fun JPanel.set(constraint: Any, element: JComponent) {
    add(element, constraint)
}

/**
 * Nothing here sets a border or writes insets back; padding is the helper that turns edited Insets
 * into a border.
 */
fun <T : JComponent> T.insets(f: (Insets) -> Unit) : T{
    f(insets)
    return this
}

/**
 * Scales the preferred width and pins it, so a 200x30 size with factor 1.5 becomes a fixed 300x30.
 */
fun <T : JComponent> T.adjustWidth(factor: Float) : T {
    val dim = preferredSize
    dim.setSize(dim.getWidth() * factor, dim.getHeight())
    preferredSize = dim
    return this
}

fun <T : JComponent> T.adjustHeight(factor: Float) : T {
    val dim = preferredSize
    dim.setSize(dim.getWidth(), dim.getHeight() * factor)
    preferredSize = dim
    return this
}

fun <T : JComponent> T.setPadding(padding: Int): T {
    setPadding(padding, padding, padding, padding)
    return this
}

/**
 * Replaces any existing border with an empty one; the arguments follow createEmptyBorder's top,
 * left, bottom, right order.
 */
fun <T : JComponent> T.setPadding(top: Int, left: Int, bottom: Int, right: Int): T {
    border = BorderFactory.createEmptyBorder(top, left, bottom, right)
    return this
}

fun <T : JComponent> T.padding(f: Insets.() -> Unit): T {

    // Insets start at zero, so only the sides f sets get padding.
    val insets = Insets(0,0,0,0)
    f(insets)
    border = EmptyBorder(insets)
    return this
}

/**
 * Depth-first, pre-order search of the children: the receiver itself is never tested, a match deep
 * in an earlier child beats later siblings, and only JComponent children are searched into.
 */
fun <T: JComponent> T.findFirst(predicate: (Component) -> Boolean) : Component? {

    for(comp in this.components) {
        if(predicate(comp)) return comp

        if(comp is JComponent) {
            val found = comp.findFirst(predicate)
            if(found != null) return found
        }
    }
    return null
}

/**
 * Walks up through parents, without testing the receiver, and returns null at the top of the
 * hierarchy.
 */
fun <T: Component> T.findParent(predicate: (Component) -> Boolean): Component? {
    val comp = parent ?: return null
    if(predicate(comp)) return comp
    return comp.findParent(predicate)
}

/**
 * Builds a card with a single option and returns promptAndWait's result.
 */
fun JCardPanel.showMessage(title: String, message: String, button: String): String {
    val panel = JDialogCard(this, title)
    panel.body = message
    panel.options = arrayOf(button)
    return panel.promptAndWait()
}

fun JCardPanel.showDialog(title: String, f: JDialogCard.() -> Unit): String {
    val panel = JDialogCard(this, title)
    f(panel)
    return panel.promptAndWait()
}

/**
 * Climbs the parent chain to the nearest JFrame ancestor; the receiver itself is never returned,
 * and null means no JFrame was found.
 */
fun <T : Component> T.getJFrame(): JFrame? {
    val parent = this.parent

    if(parent is JFrame) return parent

    if(parent is Component) return parent.getJFrame()

    return null
}

/**
 * If ran in JFrame, the JVM will shutdown when the frame is closed
 */
fun JFrame.onCloseExit():JFrame {
    defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    return this
}

fun JFrame.onClose(f: () -> Unit) {
    // With DO_NOTHING_ON_CLOSE the window stays open when closed by the user unless f hides or
    // disposes it; only windowClosing forwards.
    defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE

    addWindowListener(object : WindowListener {
        override fun windowClosed(e: WindowEvent?) {
        }

        override fun windowOpened(e: WindowEvent?) {
        }

        override fun windowClosing(e: WindowEvent) {
            f()
        }

        override fun windowIconified(e: WindowEvent) {
        }

        override fun windowDeiconified(e: WindowEvent) {
        }

        override fun windowActivated(e: WindowEvent) {
        }

        override fun windowDeactivated(e: WindowEvent) {
        }
    })
}

var JFrame.menu: JMenuBar?
    get() = this.jMenuBar
    set(value) {
        this.jMenuBar = value
    }

/**
 * Adds to the content pane under a layout constraint such as BorderLayout.SOUTH.
 */
fun JFrame.set(position: Any, component: JComponent) {
    rootPane.contentPane?.add(component, position)
}

/**
 * The getter reads the content pane's first child, while the setter adds its value under CENTER
 * and requires it to be non-null.
 */
var JFrame.root: JComponent?
    get() = rootPane?.contentPane?.components?.tryGet(0) as JComponent?
    set(value) {
        rootPane.contentPane?.add(value!!, BorderLayout.CENTER)
    }

fun JFrame.popInfo(title: String, message: String) {
    popMessage(title, message)
}

/**
 * The default JOptionPane.PLAIN_MESSAGE shows no icon.
 */
fun JFrame.popMessage(title: String, message: String, messageType: Int = JOptionPane.PLAIN_MESSAGE) {
    // A JTextArea keeps the message's line breaks; made read-only, transparent and borderless, it
    // looks like a label, and caret 0 keeps the view at the start.
    val label = JTextArea(message)
    label.isEditable = false
    label.isOpaque = false
    label.border = null
    label.caretPosition =0

    JOptionPane.showMessageDialog(this, label, title, messageType)
}

fun JFrame.display() {
    // The frame is made visible first and then packed to its preferred size.
    isVisible = true
    pack()
}

/**
 * The builder wraps the component, and the component, not the builder, is returned.
 */
fun <T: JComponent> T.build(f: JSwingBuilder<T>.() -> Unit): T {
    val builder = JSwingBuilder(this)
    f(builder)
    return this
}

fun JComponent.showThisCard() {
    val parent = this.parent
    // Does nothing unless the direct parent is a JCardPanel.
    if(parent is JCardPanel) {
        parent.showCard(this)
    }
}

fun Map<String, JComponent>.showCard(name: String) {
    // An unknown name is ignored.
    this[name]?.showThisCard()
}
