/*
 * Drops or keeps the first n characters, clamping n to the string length; a negative n throws
 * IllegalArgumentException.
 */
package app.text

object StringSlicesKt {
    fun dropStart(s: String, n: Int): String {
        require(n >= 0) { "Requested character count $n is less than zero." }
        return s.substring(n.coerceAtMost(s.length))
    }

    fun take(s: String, n: Int): String {
        require(n >= 0) { "Requested character count $n is less than zero." }
        return s.substring(0, n.coerceAtMost(s.length))
    }
}
