/*
 * Holds one download's path, file and URL with its retry count, last error and outcome, which
 * stays null until success is set.
 */
package welmevia.app.dfdown

import java.io.File
import java.net.URL

class DownloadItem(
        val path: Path
        , val file: File
        , var url: URL
        ) {
    var attempts = 0
    var maxAttempts = 3
    var lastEx: Exception? = null
    var success: Boolean? = null

    val failed: Boolean
        get() = (this.success == false)

    val completed: Boolean
        get() = (this.success != null)

    /**
     * With the default limit of 3, the third failedAttempt raises attempts to 3, so this returns
     * true.
     */
    fun isOutOfTries(): Boolean = (this.attempts >= this.maxAttempts)

    fun failedAttempt(ex: Exception) {
        this.attempts++
        this.lastEx = ex
    }

    override fun toString(): String {
        return "Item(" + this.path + " " + this.file + " " + this.url + ")"
    }

    companion object {
        val NULL = DownloadItem(Path(""), File(""), URL("file://null"))
    }
}
