/*
 * Pairs a current value with its maximum, both observable and of one type.
 */
package welmevia.shared.swing

import welmevia.shared.kotlin.ObservableVal

class Progress<T> (
      val value : ObservableVal<T>
    , val max   : ObservableVal<T>
)
