/*
 * Property delegate that passes each new value to setF and then stores it; reading before the
 * first assignment throws NullPointerException.
 */
package welmevia.shared.swing

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class OnSetProperty<T>(val setF : (T) -> Unit) : ReadWriteProperty<Any?, T> {

    var _value : T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return _value!!
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // If setF throws, the value is not stored.
        setF(value)
        _value = value
    }
}
