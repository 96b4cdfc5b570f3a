/*
 * Extends Val so that the held value can also be assigned.
 */
package welmevia.shared.kotlin

interface Var<T> : Val<T> {
    override var value: T
}
