/*
 * Streams a JSON file through json-simple's event-based ContentHandler instead of loading it
 * whole. It either returns the first value stored under a "name" key, or turns nested objects into
 * a tree of folders and files under a base folder. In parse, each JSON object becomes an Item
 * linked to its enclosing Item, and "url" and "name" keys (any letter case) fill its fields. A
 * parent object is made a folder through Handler.onFolder when its first nested object starts.
 * Each object carrying a url is passed to Handler.onFile when it ends.
 */
package welmevia.app.dfdown

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import org.json.simple.parser.ContentHandler
import org.json.simple.parser.JSONParser

class DownloaderJsonParser(val jsonFile: File) {

    /**
     * Matches the key at any nesting depth and stops the parser as soon as it is found; throws
     * IllegalStateException when no such key exists.
     */
    fun extractFirstName(): String {
        var firstName: String? = null
        BufferedReader(FileReader(jsonFile)).use { reader ->
            val parser = JSONParser()
            parser.parse(reader, object : ContentHandler {

                // Holds the last key seen and is never cleared, so primitives inside an array
                // under "name" also match.
                var fieldName: String? = ""


                override fun startJSON() {}
                override fun endJSON() {}
                override fun startArray(): Boolean = true
                override fun endArray(): Boolean = true
                override fun startObject(): Boolean = true
                override fun endObject(): Boolean = true


                override fun startObjectEntry(key: String?): Boolean {
                    fieldName = key
                    return true
                }

                override fun endObjectEntry(): Boolean = true

                override fun primitive(value: Any?): Boolean {
                    when (fieldName?.toLowerCase()) {
                        "name" -> {
                            // A JSON null under "name" makes value!! throw NullPointerException.
                            firstName = value!!.toString()
                            // stop parsing once the first name is found
                            return false
                        }
                    }
                    return true
                }


            })
        }
        return firstName ?: throw IllegalStateException("Bad Json Format")
    }


    /**
     * Items are built in document order; whatever File the handler returns becomes Item.file, so
     * children are placed inside the folder returned by onFolder.
     */
    fun parse(baseFolder: File, handler: Handler) {
        BufferedReader(FileReader(jsonFile)).use { reader ->
            val parser = JSONParser()
            parser.parse(reader, object : ContentHandler {
                // innermost object currently being read
                var current: Item? = null
                var fieldName: String? = ""

                override fun startJSON() {
                }

                override fun endJSON() {
                }

                override fun startArray(): Boolean {
                    return true
                }

                override fun endArray(): Boolean {
                    return true
                }

                override fun startObjectEntry(key: String?): Boolean {
                    fieldName = key
                    return true
                }

                override fun endObjectEntry(): Boolean = true

                override fun primitive(value: Any?): Boolean {
                    // A primitive outside any object, such as one in a top-level array, throws
                    // NullPointerException.
                    val item = current ?: throw NullPointerException()
                    when (fieldName?.toLowerCase()) {
                        "url" -> {
                            item.url = value!!.toString()
                        }
                        "name" -> {
                            item.name = value!!.toString()
                        }
                    }
                    return true
                }

                override fun startObject(): Boolean {
                    val current = current
                    // Parent's "name" must be read before its first nested object, or buildFile
                    // and path fail on a null name; file != null makes later siblings reuse the
                    // folder.
                    if (current != null && current.file == null) {
                        val folder = current.buildFile(baseFolder)
                        val mappedFolder = handler.onFolder(current.path, folder)
                        // mkdirs() returns false for an existing folder, hence the isDirectory
                        // fallback.
                        if (mappedFolder.mkdirs() || mappedFolder.isDirectory) {
                            current.file = mappedFolder
                        } else {
                            throw IllegalStateException("Unable to create Folder($mappedFolder")
                        }
                    }
                    // E.g. {"name":"a","items":[{"name":"b","url":"u"}]}: starting b's object
                    // creates base/a, then b's Item gets a as parent.
                    this.current = Item(current)
                    return true
                }

                override fun endObject(): Boolean {
                    val current = this.current ?: throw NullPointerException()
                    // Popping first restores the parent even when this object has no url.
                    this.current = current.parent
                    val url = current.url ?: return true
                    val file = current.buildFile(baseFolder)
                    // For the example above, b ends with onFile(path a/b, base/a/b, "u").
                    current.file = handler.onFile(current.path, file, url)
                    return true
                }
            })
        }
    }


    data class Item(val parent: Item?) {
        var name: String? = null
        var url: String? = null
        var file: File? = null

        /**
         * Built recursively from the root; any unnamed Item on the chain throws
         * NullPointerException.
         */
        val path: Path get() = Path(parent?.path, name ?: throw NullPointerException())

        fun buildFile(baseFolder: File): File {
            // Top-level items resolve against baseFolder.
            val folder = parent?.file ?: baseFolder
            val file = File(folder, name)
            val root = File(folder, ".").canonicalFile.toPath()
            // A name such as "../x" canonicalizes outside the folder and is rejected.
            if (!file.canonicalFile.toPath().startsWith(root)) {
                throw IllegalStateException("Invalid name($name)")
            }
            return file
        }
    }


    interface Handler {
        fun onFolder(path: Path, folder: File): File
        fun onFile(path: Path, file: File, url: String): File
    }
}
