/*
 * Combines a readable value with change observation and adds no members.
 */
package welmevia.shared.kotlin

interface ObservableVal<T> : Observable<T>,Val<T>
