package welmevia.shared.kotlin

import java.util.concurrent.CopyOnWriteArrayList

class ObserverList<T>:Observable<T>{
    // Copied on each add, so listeners may be added on one thread while another notifies.
    private val listeners: MutableList<(last: T, current: T) -> Unit> = CopyOnWriteArrayList<(last: T, current: T) -> Unit>()

    /**
     * Listeners run in the order they were added, on the caller's thread.
     */
    fun notify(last:T,current:T){
        listeners.forEach {
            it(last,current)
        }
    }

    fun add(f:(last: T, current: T) -> Unit ){
        listeners.add(f)
    }

    override fun onChange(f: (last: T, current: T) -> Unit) {
        listeners.add(f)
    }
}
