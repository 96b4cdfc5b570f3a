/*
 * Exposes one entry of a shared mutable map as an observable variable. Reads pass the stored entry
 * through cast with defValue. Writes store the value's string form and notify listeners only when
 * the old and new values differ.
 */
package welmevia.shared.kotlin

open class ObservableMapped<T : Any>(val data:MutableMap<Any,Any>,
                          val key:Any,
                          val defValue:T):ObservableVal<T>,ObservableVar<T>{

    val listeners = ObserverList<T>()
    override var value: T
        get() = data[key].cast(defValue)
        set(value) {
            val old = data[key].cast(defValue)
            data[key] = value.toString()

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

    /**
     * Calls every listener with the current value as both last and current, so listeners run even
     * when nothing changed.
     */
    fun notifyListeners(){
        listeners.notify(value,value)
    }
}
