/*
 * Wraps a downloaded JSON file and feeds it to DownloaderJsonParser, adapting the parser's folder
 * and file callbacks for the caller. The companion's download streams a URL into a file and
 * returns the wrapper. The parser is built once per instance, when the wrapper is constructed, and
 * is shared by name extraction and parsing.
 */
package welmevia.app.dfdown

import welmevia.shared.log.KLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class JsonFile(val file: File) {

    companion object {

        fun download(url: URL, dest: File): JsonFile {
            url.openStream().use { ins ->
                BufferedOutputStream(FileOutputStream(dest)).use { out ->
                    val bytesReceived = ins.copyTo(out)
                    out.flush()
                    out.close()

                    KLog.info("Finished downloading JSON from URL: ${url} (${bytesReceived} bytes received)")
                    return JsonFile(dest)
                }
            }
        }
    }

    val parser = DownloaderJsonParser(file)

    fun validateAndExtractName(): String {
        return parser.extractFirstName()
    }

    fun parse(
            baseFolder: File, projectFolder: File, setupsAsFolders: Boolean,
            onFile: (path: Path, file: File, url: URL) -> File) {

        return parser.parse(baseFolder, object : DownloaderJsonParser.Handler {
            // The root level always maps to the project folder; nested levels get their own folder only if requested
            override fun onFolder(path: Path, folder: File): File {
                return if (path.parent == null) projectFolder else (if (setupsAsFolders) folder else projectFolder)
            }

            override fun onFile(path: Path, file: File, url: String): File {
                // The parser hands over URLs as strings, so they are converted to URL for the
                // caller's callback, and the File that callback returns goes back to the parser.
                return onFile(path, file, URL(url))
            }
        })
    }



}
