/*
 * Runs as its own entry point. It checks Path's string form and value equality, then downloads a
 * URL into a local file in 1024-byte chunks and throws if the file does not exist afterwards.
 */
@file:JvmName("PathKt")

package welmevia.app.dfdown

import java.io.File
import java.io.FileOutputStream
import java.net.URL

fun main(vararg arg: String) {

    val a = Path("a")
    val b = a.child("b")
    val b2 = a.child("b")

    assertEquals(":a", a.toString())
    assertEquals(":a:b", b.toString())


    // Data class equality compares parent and name, so two separately built children of the same
    // parent are equal.
    assertEquals(b, b2)


    val url = URL("https://downloads.example/user/3/27-2016010522/15_0002-0ef625a0b43f11e5aa0f1e19e45a27ea.jpg?AWSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=1452637023&Signature=YOUR_SIGNATURE")
    val file = File("/Users/someuser/Desktop/M15B/S1/0002.jpg")

    val buffer = ByteArray(1024)
    // Passing false opens the file for overwriting, so any existing content is truncated.
    FileOutputStream(file, false).use { out ->
        val ins = url.openConnection().getInputStream()
        try {
            while (true) {
                val len = ins.read(buffer)
                if (len < 0) {
                    break
                }
                out.write(buffer, 0, len)
            }
        } finally {
            ins.close()
        }
    }

    if(!file.exists()){
        throw Exception("File Missing")
    }
}

fun <T> assertEquals(left: T, right: T) {
    if (left != right) {
        throw IllegalArgumentException("${left} != ${right}");
    }
}
