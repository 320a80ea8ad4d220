/*
 * Parses decimal text as Int or Long, giving null instead of throwing.
 */
package app.text

// Explicit imports win over this package's own extensions of the same names, so each call below
// reaches kotlin.text instead of recursing into StringUtilsKt.
import kotlin.text.toIntOrNull
import kotlin.text.toLongOrNull

/**
 * The number parsing behind StringUtilsKt; each gives kotlin.text's result for the same call.
 */
object StringNumberStrings {

    /**
     * Null for empty text, stray characters or a value past Int's range, such as "2147483648".
     */
    fun toIntOrNull(s: String): Int? = s.toIntOrNull()

    fun toLongOrNull(s: String): Long? = s.toLongOrNull()
}
