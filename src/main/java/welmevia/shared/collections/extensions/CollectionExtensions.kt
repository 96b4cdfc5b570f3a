/*
 * Adds bounds-checked array and list access that returns null instead of throwing, plus joining,
 * index search, and map insertion that returns the inserted value.
 */
package welmevia.shared.collections.extensions

inline fun <K, T> T.putIn(map: MutableMap<K, T>, key: K): T =
        apply {
            map.put(key, this)
        }

inline fun <reified T> Array<out T>.tryGet(index: Int): T? = if (index in this.indices) this[index] else null
inline operator fun <reified T> Array<T>.invoke(index: Int): T? = if (index in this.indices) this[index] else null
inline fun <reified T> List<T>.tryGet(index: Int): T? = if (index in this.indices) this[index] else null

fun <T> Array<T>.join(separator: String): String = this.toList().join(separator)
fun <T> Iterable<T>.join(separator: String): String =
        StringBuilder().apply {
            // The separator goes before every element except the first, so [1, 2] with "," gives
            // "1,2". Empty input gives an empty string.
            this@join.forEachIndexed { i, it -> if (i > 0) append(separator); append(it) }
        }.toString()

fun <T> List<T>.positionOf(target: T): Int {
    for ((pos, value) in this.withIndex()) if (value == target) return pos
    return -1
}
