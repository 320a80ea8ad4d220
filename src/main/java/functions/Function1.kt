package functions

/**
 * A function that takes 1 argument.
 */
fun interface Function1<in P1, out R> : Function<R> {
    /** Invokes the function with the given [value]. */
    operator fun invoke(value: P1): R
}
