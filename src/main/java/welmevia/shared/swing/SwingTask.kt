package welmevia.shared.swing

import javax.swing.SwingWorker

class SwingTask<T>(val backgroundAction: () -> T) : SwingWorker<T, Int>() {

    var uiAction: (T) -> Unit = {}

    override fun doInBackground(): T? {
        return backgroundAction()
    }

    override fun done() {
        // get() rethrows any failure from backgroundAction; a null result is passed on as it is.
        uiAction(get())
    }

    // sets the action run with the background result once the task is done
    infix fun whenDone(uiAction: (T) -> Unit) {
        this.uiAction = uiAction
    }

}
