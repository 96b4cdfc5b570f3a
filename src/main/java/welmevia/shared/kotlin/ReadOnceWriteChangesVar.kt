package welmevia.shared.kotlin

/**
 * Represents an implementation of an ObservableVar
 * that reads from the original once but notifies observers
 * of any change and updates the original on change.
 */
class ReadOnceWriteChangesVar<T : Any>(val inner: Var<T>): ObservableValue<T>(inner.value){

    init {
        // Pushes each notified value back to inner. Later changes made to inner are never read.
        onChange {_,current ->
            inner.value = current
        }
    }
}
