package welmevia.app.dfdown

import welmevia.shared.concurrent.BlockingVar
import welmevia.shared.concurrent.offerBlockingSafe
import welmevia.shared.concurrent.takeBlockingSafe
import welmevia.shared.kotlin.setIfNot

import java.util.concurrent.ArrayBlockingQueue

class DownloadQueue(
        val paused: BlockingVar<Boolean>
) {
    val queue = ArrayBlockingQueue<DownloadItem>(2000)
    val tempItem = ThreadLocal<DownloadItem>()
    val isEmpty = BlockingVar(true)

    fun add(item: DownloadItem) {
        // The flag is cleared before put, which blocks while the queue holds 2000 items. Both run
        // under the same lock as take's check, so that check can't set the flag over this item.
        synchronized(this) {
            isEmpty.setIfNot(false)
            queue.put(item)
        }
    }

    fun take(): DownloadItem {
        paused.waitFor(false)

        // An item held back by requeue on this thread is served before anything in the shared
        // queue.
        var item: DownloadItem? = tempItem.get()
        if (item != null)
            tempItem.set(null)

        // Pause is rechecked before every blocking take.
        while (item == null) {
            paused.waitFor(false)
            item = queue.takeBlockingSafe()
        }

        synchronized(this) {
            if (queue.isEmpty())
                isEmpty.value = true
        }
        return item
    }

    fun requeue(item: DownloadItem) {
        val added = synchronized(this) {
            isEmpty.setIfNot(false)
            queue.offerBlockingSafe(item, 1000)
        }

        // If the queue stays full, keep the item for this thread's next take()
        if (!added) {
            tempItem.set(item)
        }
    }
}
