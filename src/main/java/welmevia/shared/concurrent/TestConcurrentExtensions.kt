/*
 * The main thread and thread T1 both call waitForValue on a shared BlockingVar, which thread T2
 * sets after sleeping 2000 ms. Each waiter prints what it got, and then all stack traces are
 * printed.
 */
package welmevia.shared.concurrent

import welmevia.shared.kotlin.inThread
import welmevia.shared.kotlin.printStackTracesAll
import welmevia.shared.kotlin.sleep

fun main(vararg args:String)
{
    var barrier = BlockingVar("")

    inThread("T1")
    {
        var value = barrier.waitForValue()
        println("T1: Got Value: "+value)
    }

    inThread("T2")
    {
        sleep(2000)
        barrier.value = "T2 set it"
    }

    var value = barrier.waitForValue()
    println("Main: Got Value: "+value)

    printStackTracesAll()

}
