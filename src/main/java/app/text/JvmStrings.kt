/*
 * Wraps kotlin.text's comparison, char-array conversion, blank test, region match, take and
 * replace functions as plain functions of one object for StringUtilsKt's extensions. Each passes
 * its arguments straight on, and none keeps state.
 */
package app.text

// Explicit imports win over this package's own extensions of the same names, so each call below
// reaches kotlin.text instead of recursing into StringUtilsKt.
import kotlin.text.concatToString
import kotlin.text.isBlank
import kotlin.text.regionMatches
import kotlin.text.replace
import kotlin.text.startsWith
import kotlin.text.take

/**
 * The JVM string helpers behind StringUtilsKt; each gives kotlin.text's result for the same call.
 */
object JvmStrings {

    /**
     * Tests for prefix beginning at startIndex in s rather than at 0.
     */
    fun startsWith(s: String, prefix: String, startIndex: Int, ignoreCase: Boolean): Boolean =
        s.startsWith(prefix, startIndex, ignoreCase)

    fun startsWithIgnoreCase(s: String, prefix: String, ignoreCase: Boolean): Boolean =
        s.startsWith(prefix, ignoreCase)

    fun endsWithIgnoreCase(s: String, suffix: String, ignoreCase: Boolean): Boolean =
        s.endsWith(suffix, ignoreCase)

    /**
     * A null other gives false.
     */
    fun equalsIgnoreCase(s: String, other: String?, ignoreCase: Boolean): Boolean =
        s.equals(other, ignoreCase)

    fun concatToString(chars: CharArray): String = chars.concatToString()

    /**
     * endIndex is exclusive; indices outside chars throw.
     */
    fun concatToStringRange(chars: CharArray, startIndex: Int, endIndex: Int): String =
        chars.concatToString(startIndex, endIndex)

    /**
     * The companion is only the receiver the extension was called on; the comparator is
     * String.CASE_INSENSITIVE_ORDER.
     */
    fun caseInsensitiveOrder(companion: String.Companion): Comparator<String> =
        companion.CASE_INSENSITIVE_ORDER

    /**
     * True for an empty sequence or one of whitespace only.
     */
    fun isBlankSeq(s: CharSequence): Boolean = s.isBlank()

    /**
     * Gives false, not an exception, when either region runs outside its string.
     */
    fun regionMatches(
        s: String,
        thisOffset: Int,
        other: String,
        otherOffset: Int,
        length: Int,
        ignoreCase: Boolean
    ): Boolean = s.regionMatches(thisOffset, other, otherOffset, length, ignoreCase)

    /**
     * kotlin.text's take on a CharSequence gives a CharSequence; the same characters are returned
     * as a String.
     */
    fun takeCharSeq(s: CharSequence, n: Int): String = s.take(n).toString()

    /**
     * Replaces every match, not just the first; e.g. 'a' to 'o' turns "banana" into "bonono".
     */
    fun replaceCharWithChar(s: String, oldChar: Char, newChar: Char, ignoreCase: Boolean): String =
        s.replace(oldChar, newChar, ignoreCase)

    fun replaceWithIgnoreCase(s: String, oldValue: String, newValue: String, ignoreCase: Boolean): String =
        s.replace(oldValue, newValue, ignoreCase)
}
