/*
 * A standalone entry point that only opens TestFrame, exposed to the JVM as TestFrameKt.
 */
@file:JvmName("TestFrameKt")

package welmevia.app.dfdown

fun main(vararg args: String) {
    TestFrame()
}
