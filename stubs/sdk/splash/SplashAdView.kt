// Stand-in for the splash ad SDK's view (splash.*): it serves no ad, so it never shows one.
package splash

import android.content.Context
import android.view.ViewGroup
import ads.AdSource

/**
 * Setters return the view so they can be chained. Unit id, app id, style, skip, container, the
 * off switch and the sources only matter for an ad that is shown, so they are not kept.
 */
class SplashAdView(context: Context) {

    private var listener: SplashAdListener? = null

    fun setUnitId(unitId: String): SplashAdView = this

    fun setAppId(appId: String): SplashAdView = this

    fun setAdStyle(style: Int): SplashAdView = this

    fun setSkipEnabled(enabled: Boolean): SplashAdView = this

    fun setContainer(container: ViewGroup?): SplashAdView = this

    fun setListener(listener: SplashAdListener?): SplashAdView {
        this.listener = listener
        return this
    }

    fun setDisabled(disabled: Boolean): SplashAdView = this

    /**
     * Null when the slot is off.
     */
    fun setConfigs(configs: Array<AdSource>?): SplashAdView = this

    /**
     * Called by the splash host. No source has an ad and a slot that is off loads none, so the
     * splash ad fails at once: onAdFailed is the only callback.
     */
    internal fun reset() {
        listener?.onAdFailed()
    }
}
