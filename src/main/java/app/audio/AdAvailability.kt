/*
 * Answers whether each ad placement is enabled and what type or sources it uses, by passing a
 * fixed placement key to the AdManager singleton on every call; nothing is cached here, so each
 * result follows the manager's current configuration.
 */
package app.audio

import android.content.Context
import ads.AdManager
import ads.AdSource

/**
 * Ad availability checks
 */
object AdAvailability {

    fun hasBannerAd(context: Context): Boolean = AdManager.getInstance().isAdEnabled(context, "banner")

    /**
     * Check if full screen video ad is available
     */
    fun hasFullVideoAd(context: Context): Boolean = AdManager.getInstance().isAdEnabled(context, "full_video")

    /**
     * Get full screen video ad type
     */
    fun getFullVideoAdType(context: Context): Int =
        AdManager.getInstance().getAdConfig().getAdType(context, "full_video")

    fun hasInteractionAd(context: Context): Boolean = AdManager.getInstance().isAdEnabled(context, "interaction")

    fun hasSplashAd(context: Context): Boolean = AdManager.getInstance().isAdEnabled(context, "splash")
    fun getSplashAdConfigs(context: Context): Array<AdSource> = AdManager.getInstance().getAdSources(context, "splash")
}
