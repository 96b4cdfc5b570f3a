/*
 * Read-only holder that exposes one current value of type T.
 */
package welmevia.shared.kotlin

interface Val<T> {
    val value: T
}
