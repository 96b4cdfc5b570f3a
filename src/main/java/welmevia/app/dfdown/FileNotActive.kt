package welmevia.app.dfdown

/**
 * FileFatalException with a fixed message saying the file is in cold storage.
 */
open class FileNotActive() : FileFatalException("Unable to download, File in Cold Storage")
