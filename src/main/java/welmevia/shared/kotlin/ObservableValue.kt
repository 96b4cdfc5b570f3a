/*
 * Holds a value in a volatile field and calls registered listeners with the old and new value
 * whenever a write changes it by equals. Writing an equal value notifies nobody. notifyListeners
 * fires them without any change.
 */
package welmevia.shared.kotlin

open class ObservableValue<T : Any>(init:T): ObservableVar<T> {
    val listeners = ObserverList<T>()
    @Volatile
    override var value: T = init
        set(value) {
            // Captured before overwriting so listeners receive the previous value.
            val old = field
            field =value

            if(old != value){
                listeners.notify(old,value)
            }
        }


     override fun onChange(f: (last: T, current: T) -> Unit) = listeners.add(f)

    override fun toString()  = value.toString()

    override fun equals(other: Any?): Boolean {
        return if(other==null){
            false
        }else if(other is Val<*>){
            value == other.value
        } else {
            false
        }
    }
    override fun hashCode() = value.hashCode()

    fun notifyListeners(){
        listeners.notify(value,value)
    }
}
