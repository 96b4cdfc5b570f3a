/*
 * Open Exception carrying only a message; FileNotActive extends it.
 */
package welmevia.app.dfdown

open class FileFatalException(message: String) : Exception(message)
