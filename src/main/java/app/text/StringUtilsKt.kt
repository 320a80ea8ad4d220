package app.text

/**
 * 文本字符串相关的扩展函数
 */

public fun String.startsWith(
    prefix: String,
    startIndex: Int,
    ignoreCase: Boolean = false): Boolean =
    JvmStrings.startsWith(this, prefix, startIndex, ignoreCase)

/**
 * The flag is forwarded as given and defaults to false, so matching is case-sensitive unless true
 * is passed.
 */
public fun String.startsWithIgnoreCase(prefix: String, ignoreCase: Boolean = false) = JvmStrings.startsWithIgnoreCase(this, prefix, ignoreCase)

/**
 * Declarations in this package take precedence over the default-imported kotlin.text functions of
 * the same signature, such as drop, removeSuffix, toIntOrNull, isBlank, take and replace.
 */
public fun CharSequence.trimCharSeq() = CharSequenceStrings.trimCharSeq(this)

public fun CharSequence.containsDiyChar(other: Char, ignoreCase: Boolean = false) = CharSequenceStrings.containsChar(this, other, ignoreCase)

public fun CharSequence.containsDiyStr(other: CharSequence, ignoreCase: Boolean = false) = CharSequenceStrings.containsSeq(this, other, ignoreCase)

/** Returns a string containing all but the first [n] characters. */
public fun String.drop(n: Int): String = StringSlicesKt.dropStart(this, n)

public fun CharSequence.indexOfDiyChar(char: Char, startIndex: Int = 0, ignoreCase: Boolean = false): Int = 
    CharSequenceStrings.indexOfChar(this, char, startIndex, ignoreCase)

public fun CharSequence.indexOfDiyStr(string: String, startIndex: Int = 0, ignoreCase: Boolean = false): Int = 
    CharSequenceStrings.indexOfString(this, string, startIndex, ignoreCase)

/**
 * The default start is the last index, which is -1 for an empty sequence.
 */
public fun CharSequence.lastIndexOfDiyChar(char: Char, startIndex: Int = lastIndex, ignoreCase: Boolean = false): Int = 
    CharSequenceStrings.lastIndexOfChar(this, char, startIndex, ignoreCase)

public fun CharSequence.lastIndexOfDiyStr(string: String, startIndex: Int = lastIndex, ignoreCase: Boolean = false): Int = 
    CharSequenceStrings.lastIndexOfString(this, string, startIndex, ignoreCase)

/**
 * A null transform lets appendElement choose how to append by the element's type.
 */
public fun <T> Appendable.appendDiyElement(element: T, transform: ((T) -> CharSequence)?) = 
    appendElement(element, transform)

public fun String.decapitalize(): String = SubstringStrings.decapitalize(this)

/**
 * The default prefix is "|".
 */
public fun String.trimWithPrefix(prefix: String = "|"): String = SubstringStrings.trimWithPrefix(this, prefix)

/**
 * By default the receiver itself is passed as missingDelimiterValue.
 */
public fun String.substringAfterDiy(delimiter: String, missingDelimiterValue: String = this): String = 
    CharSequenceStrings.substringAfter(this, delimiter, missingDelimiterValue)

/**
 * 移除字符串尾部的指定后缀
 */
public fun String.removeSuffix(suffix: CharSequence): String = CharSequenceStrings.removeSuffix(this, suffix)

/**
 * 将指定的字符串解析成整数数字，如果给定的字符串不是有效的整数数字，返回null
 */
public fun String.toIntOrNull(): Int? = StringNumberStrings.toIntOrNull(this)

/**
 * 移除字符串开头的指定前缀
 */
public fun String.removePrefix(prefix: CharSequence): String = CharSequenceStrings.removePrefix(this, prefix)

/**
 * 移除指定的首尾字符串
 */
public fun String.removeSurrounding(delimiter: CharSequence): String = CharSequenceStrings.removeSurrounding(this, delimiter)

/**
 * 将字符串解析为长整型，或者将无效字符串映射为null
 */
public fun String.toLongOrNull(): Long? = StringNumberStrings.toLongOrNull(this)

/**
 * Concatenates characters in this character array into a String.
 */
public fun CharArray.concatToString(): String = JvmStrings.concatToString(this)

/**
 * Concatenates characters in a subrange of this character array into a String.
 *
 * @param startIndex the inclusive start index.
 * @param endIndex  the exclusive end index.
 */
public fun CharArray.concatToString(startIndex: Int, endIndex: Int): String = JvmStrings.concatToStringRange(this, startIndex, endIndex)

public fun String.endsWithIgnoreCase(suffix: String, ignoreCase: Boolean = false): Boolean = 
    JvmStrings.endsWithIgnoreCase(this, suffix, ignoreCase)

/**
 * Splits this char sequence to a list of Strings around occurrences of the specified [delimiters].
 *
 * @param delimiters One or more characters to be used as delimiters.
 * @param ignoreCase `true` to ignore character case when matching a delimiter. By default `false`.
 * @param limit The maximum number of substrings to return.
 */
public fun CharSequence.splitDiyChar(
    vararg delimiters: Char, 
    ignoreCase: Boolean = false, 
    limit: Int = 0
): List<String> = CharSequenceStrings.splitByChars(this, delimiters, ignoreCase, limit)

/**
 * Splits this char sequence to a list of Strings around occurrences of the specified [delimiters].
 *
 * @param delimiters One or more strings to be used as delimiters.
 * @param ignoreCase `true` to ignore character case when matching a delimiter. By default `false`.
 * @param limit The maximum number of substrings to return.
 */
public fun CharSequence.splitDiyStr(
    vararg delimiters: String, 
    ignoreCase: Boolean = false, 
    limit: Int = 0
): List<String> = CharSequenceStrings.splitByStrings(this, delimiters, ignoreCase, limit)

/**
 * ignoreCase has no default here and must always be given.
 */
public fun String.equalsIgnoreCase(other: String?, ignoreCase: Boolean): Boolean = JvmStrings.equalsIgnoreCase(this, other, ignoreCase)

/**
 * Called as String.caseInsensitiveOrder(); the companion object is the receiver passed on.
 */
public fun String.Companion.caseInsensitiveOrder(): Comparator<String> = JvmStrings.caseInsensitiveOrder(this)

public fun CharSequence.isBlank(): Boolean = JvmStrings.isBlankSeq(this)

public fun String.regionMatches(
    thisOffset: Int, 
    other: String, 
    otherOffset: Int, 
    length: Int, 
    ignoreCase: Boolean = false
): Boolean = JvmStrings.regionMatches(this, thisOffset, other, otherOffset, length, ignoreCase)

public fun CharSequence.take(n: Int): String = JvmStrings.takeCharSeq(this, n)

public fun String.replaceChar(
    oldChar: Char, 
    newChar: Char,
    ignoreCase: Boolean = false
): String = JvmStrings.replaceCharWithChar(this, oldChar, newChar, ignoreCase)

public fun String.substringAfter(
    delimiter: Char,
    missingDelimiterValue: String = this
): String = CharSequenceStrings.substringAfter(this, delimiter, missingDelimiterValue)

public fun String.substringAfterLast(
    delimiter: Char,
    missingDelimiterValue: String = this
): String = CharSequenceStrings.substringAfterLast(this, delimiter, missingDelimiterValue)

public fun String.replace(
    oldValue: String, 
    newValue: String,
    ignoreCase: Boolean = false
): String = JvmStrings.replaceWithIgnoreCase(this, oldValue, newValue, ignoreCase)

/**
 * The Char and String delimiter overloads resolve by argument type.
 */
public fun String.substringBefore(
    delimiter: Char,
    missingDelimiterValue: String = this
): String = CharSequenceStrings.substringBeforeChar(this, delimiter, missingDelimiterValue)

public fun String.substringBefore(
    delimiter: String,
    missingDelimiterValue: String = this
): String = CharSequenceStrings.substringBeforeString(this, delimiter, missingDelimiterValue)
