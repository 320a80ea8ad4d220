/*
 * Holds two String helpers: lower-casing the first character and trimming a margin from each line.
 */
package app.text

import java.util.Locale

/**
 * The substring helpers behind StringUtilsKt; each gives kotlin.text's result for the same call.
 */
object SubstringStrings {

    /**
     * kotlin.text's decapitalize: the first character in lower case (default locale), the rest
     * unchanged; an empty string stays empty.
     */
    fun decapitalize(s: String): String = s.replaceFirstChar { it.lowercase(Locale.getDefault()) }

    /**
     * Strips whitespace plus prefix from each line that starts so and drops a blank first and last
     * line; a blank prefix throws.
     */
    fun trimWithPrefix(s: String, prefix: String): String = s.trimMargin(prefix)
}
