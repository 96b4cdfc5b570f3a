/*
 * A source of change callbacks that take two values of T.
 */
package welmevia.shared.kotlin

interface Observable<T> {
    fun onChange(f: (T, T) -> Unit)
}
