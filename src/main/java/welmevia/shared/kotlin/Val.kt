package welmevia.shared.kotlin

/**
 * Read-only view of a value.
 */
open interface Val<T> {
    val value: T
}
