// Stand-in for the ad SDK's entry point (ads.*): it serves no ad.
package ads

class AdSdk internal constructor() {

    private val splashHost = SplashHost()

    fun getSplashHost(): SplashHost = splashHost
}
