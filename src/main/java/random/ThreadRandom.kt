package random

import java.util.Random

/**
 * Hands out the [Random] held by [storage].
 */
public class ThreadRandom : RandomBase() {
    private val storage: RandomStorage = RandomStorage()

    /**
     * Reads storage on every access; no Random is kept in this class.
     */
    public override val random: Random
        get() = storage.get()
}
