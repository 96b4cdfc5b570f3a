/*
 * The value is recomputed on every read. A change in any dependency recomputes it and notifies
 * this object's own listeners.
 */
package welmevia.shared.kotlin

open class ObservableCalc<T>(whenChange: Array<out Observable<*>>, private val compute: () -> T) : ObservableVal<T> {
    val listeners = ObserverList<T>()

    init {
        whenChange.forEach { observable ->
            observable.onChange { _: Any?, _: Any? ->
                val value = compute()
                // Both arguments are the new value, because no earlier result is kept.
                listeners.notify(value, value)
            }
        }
    }

    override val value: T
        get() = compute()

    override fun onChange(f: (T, T) -> Unit) {
        listeners.add(f)
    }

    fun notifyListeners() {
        listeners.notify(value, value)
    }
}
