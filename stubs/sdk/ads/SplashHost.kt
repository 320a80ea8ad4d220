// Stand-in for the ad SDK's splash host (ads.*): it serves no ad.
package ads

import splash.SplashAdView

/**
 * Holds the splash view of the current splash screen; a newly registered view replaces the old.
 */
class SplashHost internal constructor() {

    private var view: SplashAdView? = null

    fun register(view: SplashAdView) {
        this.view = view
    }

    /**
     * Starts the registered view's splash over. With no ad to serve, the view reports it over at
     * once.
     */
    fun reset() {
        view?.reset()
    }
}
