/*
 * Lets an ObservableValue back a Kotlin delegated property, so assignments notify listeners like
 * any direct write.
 */
package welmevia.shared.kotlin

import kotlin.reflect.KProperty

class ObservableProperty<T : Any>(init:T) : ObservableValue<T>(init){

    operator  fun getValue(thisRef:Any?,prop:KProperty<*>):T = value

    operator fun setValue(thisRef: Any?, prop: KProperty<*>, value: T) {
        this.value = value
    }
}
