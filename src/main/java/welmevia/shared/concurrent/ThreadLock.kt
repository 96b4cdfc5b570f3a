/*
 * Runs a block while holding one ReentrantLock, and unlocks in finally even if the block throws.
 * use waits at most waitMills ms and reports whether the block ran, while take waits without limit
 * and returns the block's result.
 */
package welmevia.shared.concurrent

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class ThreadLock(val waitMills:Int = 0)
{
    private val lock = ReentrantLock()

    fun use(f:()->Unit):Boolean
    {
        try
        {
            // At the default of 0 there is no wait, but a re-entrant call from the thread already
            // holding the lock still succeeds.
            if(lock.tryLock(waitMills.toLong(), TimeUnit.MILLISECONDS))
            {
                try
                {
                    f()
                }
                finally
                {
                    lock.unlock()
                }
                return true
            }
            else
                return false
        }
        catch(ex:InterruptedException)
        {
            return false
        }
    }

    fun<T> take(f:()->T):T
    {
        lock.lock()

        try
        {
            return f()
        }
        finally
        {
            lock.unlock()
        }
    }
}
