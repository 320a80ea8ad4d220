/*
 * Appends one element: through transform if given, else null, CharSequence or Char directly,
 * anything else via toString.
 */
package app.text

fun <T> Appendable.appendElement(element: T, transform: ((T) -> CharSequence)?) {
    when {
        transform != null -> append(transform(element))
        element == null -> append(null as CharSequence?)
        element is CharSequence -> append(element)
        element is Char -> append(element)
        else -> append(element.toString())
    }
}
