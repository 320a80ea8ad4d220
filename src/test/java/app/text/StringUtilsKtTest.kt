/*
 * Checks that string helpers in app.text give the same answers as kotlin.text. The kotlin.text
 * functions are imported under k-prefixed aliases, so each assertion has kotlin.text's result on
 * the left and the unaliased or Diy-named call on the right. The inputs cover present and absent
 * delimiters, out-of-range counts, both case modes and unparsable numbers. A final block checks
 * appendDiyElement's output for each kind of element.
 */
package app.text

import org.junit.Assert.assertEquals as eq
import org.junit.Test
import kotlin.text.concatToString as kConcat
import kotlin.text.contains as kContains
import kotlin.text.drop as kDrop
import kotlin.text.endsWith as kEndsWith
import kotlin.text.equals as kEquals
import kotlin.text.indexOf as kIndexOf
import kotlin.text.isBlank as kIsBlank
import kotlin.text.lastIndexOf as kLastIndexOf
import kotlin.text.regionMatches as kRegionMatches
import kotlin.text.removePrefix as kRemovePrefix
import kotlin.text.removeSuffix as kRemoveSuffix
import kotlin.text.removeSurrounding as kRemoveSurrounding
import kotlin.text.replace as kReplace
import kotlin.text.split as kSplit
import kotlin.text.startsWith as kStartsWith
import kotlin.text.substringAfter as kAfter
import kotlin.text.substringAfterLast as kAfterLast
import kotlin.text.substringBefore as kBefore
import kotlin.text.take as kTake
import kotlin.text.toIntOrNull as kToInt
import kotlin.text.toLongOrNull as kToLong
import kotlin.text.trim as kTrim
import kotlin.text.trimMargin as kTrimMargin

class StringUtilsKtTest {

    /** Job 15: each app.text extension gives kotlin.text's answer; appendDiyElement's branches. */
    @Test
    fun extensionsAnswerAsKotlinText() {
        val s = "Huawei/Mate.Pro"
        val margin = "  |a\n  |b"
        // The test string is 15 characters long, so 99 is past its end. drop(99) must give "" and
        // take(99) the whole string.
        for (n in listOf(0, 3, 99)) {
            eq(s.kDrop(n), s.drop(n))
            // The same take is also reached as a static member of StringSlicesKt, and it must
            // agree with the extension call.
            eq(s.kTake(n), StringSlicesKt.take(s, n))
            eq(s.kTake(n), s.take(n))
        }
        // Every case-aware helper runs in both modes. For example, startsWith("mate", 7) is false
        // when case counts and true when it is ignored, because index 7 holds 'M'.
        for (ic in listOf(false, true)) {
            eq(s.kStartsWith("mate", 7, ic), s.startsWith("mate", 7, ic))
            eq(s.kStartsWith("hua", ic), s.startsWithIgnoreCase("hua", ic))
            eq(s.kEndsWith("PRO", ic), s.endsWithIgnoreCase("PRO", ic))
            eq("huawei".kEquals("HUAWEI", ic), "huawei".equalsIgnoreCase("HUAWEI", ic))
            eq(s.kContains('m', ic), s.containsDiyChar('m', ic))
            eq(s.kContains("mate", ic), s.containsDiyStr("mate", ic))
            eq(s.kIndexOf('a', 3, ic), s.indexOfDiyChar('a', 3, ic))
            eq(s.kIndexOf("MATE", 0, ic), s.indexOfDiyStr("MATE", 0, ic))
            // Searching back from index 8 for 'A' gives -1 when case counts and 8 when case is
            // ignored, since only a lowercase 'a' sits there.
            eq(s.kLastIndexOf('A', 8, ic), s.lastIndexOfDiyChar('A', 8, ic))
            eq(s.kLastIndexOf("a", ignoreCase = ic), s.lastIndexOfDiyStr("a", ignoreCase = ic))
            eq(s.kSplit('/', 'M', ignoreCase = ic, limit = 2), s.splitDiyChar('/', 'M', ignoreCase = ic, limit = 2))
            // With case ignored, "mate" also matches "Mate", so the string splits into three
            // parts, the middle one empty; when case counts there are only two parts.
            eq(s.kSplit("/", "mate", ignoreCase = ic), s.splitDiyStr("/", "mate", ignoreCase = ic))
            eq(s.kRegionMatches(0, "HUA", 0, 3, ic), s.regionMatches(0, "HUA", 0, 3, ic))
            eq(s.kReplace('a', '_', ic), s.replaceChar('a', '_', ic))
            eq(s.kReplace("A", "_", ic), s.replace("A", "_", ic))
        }
        // The result is converted with toString so the comparison is by content, not by
        // CharSequence type.
        eq(" \tx ".kTrim(), " \tx ".trimCharSeq().toString())
        eq(s.replaceFirstChar { it.lowercase() }, s.decapitalize())
        eq(margin.kTrimMargin(), margin.trimWithPrefix())
        // None of the lines start with '#' after their indent, so trimMargin("#") keeps both lines
        // unchanged.
        eq(margin.kTrimMargin("#"), margin.trimWithPrefix("#"))
        // "/" occurs in the string and "#" does not. For the absent one, substringAfter returns
        // the whole string, or "none" when that fallback is passed.
        for (d in listOf("/", "#")) {
            eq(s.kAfter(d), s.substringAfterDiy(d))
            eq(s.kAfter(d, "none"), s.substringAfterDiy(d, "none"))
            eq(s.kBefore(d), s.substringBefore(d))
        }
        for (c in listOf('.', '#')) {
            eq(s.kAfter(c), s.substringAfter(c))
            eq(s.kAfterLast(c, "none"), s.substringAfterLast(c, "none"))
            eq(s.kBefore(c), s.substringBefore(c))
        }
        // The last value is beyond Int range, so toIntOrNull must give null while toLongOrNull
        // parses it; "x" must give null for both.
        for (t in listOf("12", "-9", "x", "99999999999")) {
            eq(t.kToInt(), t.toIntOrNull())
            eq(t.kToLong(), t.toLongOrNull())
        }
        eq(s.kRemovePrefix("Hua"), s.removePrefix("Hua"))
        eq(s.kRemoveSuffix("Pro"), s.removeSuffix("Pro"))
        eq("|x|".kRemoveSurrounding("|"), "|x|".removeSurrounding("|"))
        val chars = s.toCharArray()
        eq(chars.kConcat(), chars.concatToString())
        eq(chars.kConcat(2, 6), chars.concatToString(2, 6))
        eq(String.CASE_INSENSITIVE_ORDER, String.caseInsensitiveOrder())
        for (b in listOf("", " \t", " x")) eq(b.kIsBlank(), b.isBlank())

        // The expected text reads t, null, cs, c, 42. A given transform is used even for a null
        // element. Without one, null is written as "null", a CharSequence or Char is appended as
        // it is, and 42 is written in its string form.
        val out = StringBuilder()
        out.appendDiyElement(null) { "t" }
        out.appendDiyElement(null, null)
        out.appendDiyElement(StringBuilder("cs"), null)
        out.appendDiyElement('c', null)
        out.appendDiyElement(42, null)
        eq("tnullcsc42", out.toString())
    }
}
