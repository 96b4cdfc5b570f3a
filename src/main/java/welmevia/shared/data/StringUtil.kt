package welmevia.shared.data

import welmevia.shared.string.extensions.tail

object StringUtil {
    /**
     * The text after the first token, e.g. "dfsdown:https://a" with ":" gives "https://a"; "" when
     * the token is missing.
     */
    @JvmStatic
    fun tailFirst(text: String, token: String): String = text.tail(token)
}
