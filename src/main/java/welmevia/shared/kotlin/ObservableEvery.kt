package welmevia.shared.kotlin

import java.util.Timer

class ObservableEvery(timer: Timer, everySeconds: Int) : Observable<Long> {

    val listeners = ObserverList<Long>()

    override fun onChange(f: (Long, Long) -> Unit) {
        listeners.add(f)
    }

    init {
        // Seconds become milliseconds, e.g. 5 gives 5000.
        timer.runEvery(everySeconds * 1000L) {
            val time = System.currentTimeMillis()
            // Listeners receive (time one period ago, time) in epoch milliseconds.
            listeners.notify(time - everySeconds * 1000L, time)
        }
    }
}
