package random

import java.io.Serializable
import platform.PlatformSupport

/**
 * Source of seeds; the shared instance comes from the platform.
 */
public abstract class SeedSource {

    public abstract fun nextSeed(): Int


    companion object {
        public val DEFAULT: DefaultSeed = DefaultSeed()
        public fun getInstance(): SeedSource {
            return instance
        }

        /**
         * Resolved once when the companion initializes; every DefaultSeed shares this one source.
         */
        private val instance: SeedSource = PlatformSupport.IMPLEMENTATION.defaultSeedSource()
    }

    /**
     * Delegates to the shared platform instance.
     */
    public class DefaultSeed : SeedSource(), Serializable {
        /**
         * Holds no state, so a deserialized DefaultSeed still uses the current platform source.
         */
        override fun nextSeed(): Int {
            return getInstance().nextSeed()
        }
    }
}
