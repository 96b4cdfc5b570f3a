/*
 * An open base exception that carries a message; URLExpired extends it.
 */
package welmevia.app.dfdown

open class SessionFatalException(message:String): Exception(message)
