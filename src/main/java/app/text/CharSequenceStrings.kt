/*
 * Wraps kotlin.text's CharSequence and String search, substring, trim, remove and split functions
 * as plain functions of one object, so StringUtilsKt's extensions can pass their receiver and
 * arguments on unchanged. No state is kept; each function makes one call and returns its result.
 */
package app.text

// Explicit imports win over this package's own extensions of the same names, so each call below
// reaches kotlin.text instead of recursing into StringUtilsKt.
import kotlin.text.removePrefix
import kotlin.text.removeSuffix
import kotlin.text.removeSurrounding
import kotlin.text.substringAfter
import kotlin.text.substringAfterLast
import kotlin.text.substringBefore

/**
 * The CharSequence helpers behind StringUtilsKt; each gives kotlin.text's result for the same
 * call.
 */
object CharSequenceStrings {

    /**
     * Drops leading and trailing characters for which Char.isWhitespace holds; a blank input gives
     * an empty sequence.
     */
    fun trimCharSeq(s: CharSequence): CharSequence = s.trim()

    fun containsChar(s: CharSequence, other: Char, ignoreCase: Boolean): Boolean =
        s.contains(other, ignoreCase)

    fun containsSeq(s: CharSequence, other: CharSequence, ignoreCase: Boolean): Boolean =
        s.contains(other, ignoreCase)

    /**
     * Both indexOf forms give -1 when nothing matches at or after startIndex.
     */
    fun indexOfChar(s: CharSequence, char: Char, startIndex: Int, ignoreCase: Boolean): Int =
        s.indexOf(char, startIndex, ignoreCase)

    fun indexOfString(s: CharSequence, string: String, startIndex: Int, ignoreCase: Boolean): Int =
        s.indexOf(string, startIndex, ignoreCase)

    /**
     * Searches backwards from startIndex; -1 when nothing matches there or before it.
     */
    fun lastIndexOfChar(s: CharSequence, char: Char, startIndex: Int, ignoreCase: Boolean): Int =
        s.lastIndexOf(char, startIndex, ignoreCase)

    fun lastIndexOfString(s: CharSequence, string: String, startIndex: Int, ignoreCase: Boolean): Int =
        s.lastIndexOf(string, startIndex, ignoreCase)

    /**
     * The String and Char delimiter overloads resolve by argument type.
     */
    fun substringAfter(s: String, delimiter: String, missingDelimiterValue: String): String =
        s.substringAfter(delimiter, missingDelimiterValue)

    fun substringAfter(s: String, delimiter: Char, missingDelimiterValue: String): String =
        s.substringAfter(delimiter, missingDelimiterValue)

    /**
     * For "a.b.c" and '.', substringAfterLast gives "c", while substringAfter gives "b.c" and
     * substringBeforeChar gives "a"; with no delimiter each returns missingDelimiterValue.
     */
    fun substringAfterLast(s: String, delimiter: Char, missingDelimiterValue: String): String =
        s.substringAfterLast(delimiter, missingDelimiterValue)

    fun substringBeforeChar(s: String, delimiter: Char, missingDelimiterValue: String): String =
        s.substringBefore(delimiter, missingDelimiterValue)

    fun substringBeforeString(s: String, delimiter: String, missingDelimiterValue: String): String =
        s.substringBefore(delimiter, missingDelimiterValue)

    fun removeSuffix(s: String, suffix: CharSequence): String = s.removeSuffix(suffix)

    fun removePrefix(s: String, prefix: CharSequence): String = s.removePrefix(prefix)

    /**
     * Removes the delimiter only when it both starts and ends s with room for both, so "'x'"
     * becomes "x" but a lone "'" stays as it is.
     */
    fun removeSurrounding(s: String, delimiter: CharSequence): String = s.removeSurrounding(delimiter)

    /**
     * A limit of 0 splits at every match; a limit of 2 splits "a,b,c" at ',' into "a" and "b,c"; a
     * negative limit throws IllegalArgumentException.
     */
    fun splitByChars(s: CharSequence, delimiters: CharArray, ignoreCase: Boolean, limit: Int): List<String> =
        s.split(*delimiters, ignoreCase = ignoreCase, limit = limit)

    fun splitByStrings(s: CharSequence, delimiters: Array<out String>, ignoreCase: Boolean, limit: Int): List<String> =
        s.split(*delimiters, ignoreCase = ignoreCase, limit = limit)
}
