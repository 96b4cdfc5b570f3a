/*
 * Combines observation with a writable value and declares nothing new.
 */
package welmevia.shared.kotlin

interface ObservableVar<T> : ObservableVal<T>,Var<T>
