/*
 * Plain mutable holder implementing Var, with no listeners or change notification.
 */
package welmevia.shared.kotlin

open class SimpleValue<T>(init:T):Var<T>{
    override var value = init
}
