/*
 * Stream, HTTP and file helpers. copyToLoop copies an input into an output chunk by chunk, closes
 * both, and lets a callback stop the copy after any chunk. openHttpConnection sets the timeout,
 * opens the connection's input, and passes failures through toHttpException, which adds the status
 * and error body when the server answered. The file helpers build child paths, check whether a
 * directory has entries, and make numbered sibling names.
 */
package welmevia.shared.io

import welmevia.shared.string.extensions.headLast
import welmevia.shared.string.extensions.tailLast

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

// Returns true once the whole input has been copied, false if loopCheck stopped the copy early.
public fun InputStream.copyToLoop(output: OutputStream, buffer: ByteArray = ByteArray(1024), loopCheck:(Long) -> Boolean): Boolean {
    output.use {
        this.use { input ->
            var bytesCopied: Long = 0
            // loopCheck gets the running total after each write; for example, after two full reads
            // with the default buffer it gets 2048.
            do {
                val bytes = input.read(buffer)
                // read gives -1 at end of stream, and a 0-byte read still goes to loopCheck.
                if (bytes < 0)
                    return true

                bytesCopied += bytes
                output.write(buffer, 0, bytes)
            } while (loopCheck(bytesCopied))
        }
        return false
    }
}

public fun URL.openHttpConnection(connectionTimeoutMills: Int): HttpInputStream {
    with(openConnection() as HttpURLConnection) {
        try {
            // The timeout must be set before inputStream is read, because reading it opens the
            // connection.
            connectTimeout = connectionTimeoutMills
            val input = inputStream
            return HttpInputStream(this, input)
        }
        catch (ex: IOException) {
            throw toHttpException(ex)
        }
    }
}

public fun HttpURLConnection.toHttpException(ex: IOException): IOException {
    // responseCode is -1 when no valid HTTP response came back, so the original exception is
    // returned unchanged.
    if (responseCode > 0) {
        val errorStream = errorStream
        val errorMessage = if (errorStream != null)
            // Read as UTF-8; the content encoding names a compression, not a charset.
            InputStreamReader(errorStream, Charsets.UTF_8).use { it.readText() }
        else
            ""
        return HttpException(responseCode, errorMessage, ex)
    }
    else {
        return ex
    }
}

public fun File.child(name: String): File = File(this, name)

public fun File.isEmpty(): Boolean = this.list().isEmpty()

public fun File.isNotEmpty(): Boolean = !isEmpty()

/**
 * With head report, ext txt and counter 2, the result is report-2.txt in the same parent
 * directory.
 */
fun File.appendNumber(counter: Int): File {
    val head = name.headLast(".")
    val ext = name.tailLast(".")
    val newName = if (head.isEmpty())
        name + "-" + counter
    else
        head + "-" + counter + "." + ext

    return File(parent, newName)
}

fun main(vararg args: String) {
    val url = URL("https://files.example/beta/12/6821-2015042218/288320_0001-1-abc31940e92111e483d022000b1083b0-1.jpg?AWSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=1452887356&Signature=YOUR_SIGNATURE")
    // The connect timeout is 4000 ms.
    val input = url.openHttpConnection(4000)
    input.read()
}
