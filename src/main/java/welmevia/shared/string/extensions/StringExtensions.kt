/*
 * Token-based slicing, capitalization and null-or-blank fallback helpers for String, plus a
 * Pattern match that passes its groups to a callback. head, tail and their Last forms return ""
 * when the token is absent, and the OrAll forms then fall back to the whole trimmed receiver
 * through or.
 */
package welmevia.shared.string.extensions

import java.util.Locale
import java.util.regex.Pattern

fun String.splitInto(separator : String, arr: Array<String>) {
    if (isEmpty())
        return
    val values = split(separator)
    // An empty receiver leaves arr untouched; otherwise the piece count must equal arr.size, so
    // "a,b" split on "," fills a two-slot array.
    if (values.size != arr.size)
        throw IllegalArgumentException("\"${this}\".split(\"${separator}\") does not split into correct number of elements for array")
    arr.indices.forEach { i ->
        arr[i] = values[i]
    }
}
fun String.head(token : String) : String {

	val index = indexOf(token)
	if (index < 0)
		return ""

	return take(index)
}

fun String.headOrAll(token: String) = head(token) or this

fun String.headLast(token : String) : String {
	// Using the last occurrence, "a.b.c".headLast(".") is "a.b" where head gives "a".
	val index = lastIndexOf(token)
	if (index < 0)
		return ""
	return take(index)
}
fun String.tail(token : String) : String {

    val index = indexOf(token)
    if (index < 0)
        return ""

    // The token itself is skipped: "a.b.c".tail(".") is "b.c", and tailLast gives "c".
    return substring(index + token.length)
}

fun String.tailLast(token : String) : String {
    val index = lastIndexOf(token)
    if (index < 0)
        return ""

    return substring(index + token.length)
}

fun String.tailOrAll(token: String) = tail(token) or this

fun String.toUpperCaseFirst() : String {
	if (isEmpty())
		return this
	if (this[0].isUpperCase())
		return this
	if (length == 1)
		return uppercase(Locale.getDefault())
	return substring(0, 1).uppercase(Locale.getDefault()) + substring(1)
}

// Trimmed receiver, or alt when the receiver is null or blank
infix fun String?.or(alt : String)  = if (this?.trim().isNullOrEmpty()) alt else this!!.trim()

fun String.toBuilder() = StringBuilder(this)

fun Pattern.matches(test: String, onMatch: (Array<String>) -> Unit = {}): Boolean {
	val matcher = this.matcher(test)
	return matcher.matches().also { matches ->
		if (matches)
			// Index 0 holds the whole match; a group that took no part is given as "".
			Array(matcher.groupCount() + 1) { matcher.group(it) ?: "" }
				.apply(onMatch)
	}
}
