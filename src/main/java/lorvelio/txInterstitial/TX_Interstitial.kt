/*
 * Loads an interstitial ad, either the regular or the full-screen kind, and forwards selected SDK
 * events to a TXInteractionListener. Showing the ad is a separate later call. loadTxInteraction
 * destroys any previous ad, creates a new one, sets muted Wi-Fi-only autoplay and starts the load
 * variant chosen by fullScreen. The caller must then use the matching show method. Receiving the
 * ad is reported as onFullScreenVideoCachedReady, and a successful render as onShow.
 */
package lorvelio.txInterstitial

import android.app.Activity

import api.Interaction.Interaction_API_TX

import com.qq.e.ads.cfg.VideoOption
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener
import com.qq.e.comm.util.AdError

class TX_Interstitial : Interaction_API_TX() {

    /**
     * Holds the ad between loading and showing; onDestroy also acts on it.
     */
    private var interAD: UnifiedInterstitialAD? = null

    override fun loadTxInteraction(
        activity: Activity,
        adposid: String,
        fullScreen: Boolean,
        listener: TXInteractionListener
    ) {
        // Releases the previous ad before the field is reassigned, so repeated loads do not keep
        // an earlier instance alive.
        onDestroy()
        interAD = UnifiedInterstitialAD(activity, adposid, object :
            UnifiedInterstitialADListener {
            // Readiness is reported as soon as the ad is received, before onVideoCached, which is
            // ignored.
            override fun onADReceive() {
                listener.onFullScreenVideoCachedReady()
            }

            override fun onVideoCached() {

            }

            override fun onNoAD(p0: AdError) {
                listener.onError(p0.errorCode, p0.errorMsg)
            }

            override fun onADOpened() {

            }

            override fun onADExposure() {
            }

            override fun onADClicked() {
                listener.onClicked()
            }

            override fun onADLeftApplication() {

            }

            override fun onADClosed() {
                listener.onClosed()
            }

            override fun onRenderSuccess() {
                listener.onShow()
            }

            override fun onRenderFail() {

            }
        })
        interAD!!.setVideoOption(VideoOption.Builder().setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI).setAutoPlayMuted(true).build())
        // The load variant must match the later show call: onShowFullScreenAD after
        // loadFullScreenAD, onShow after loadAD.
        if (fullScreen) {
            interAD?.loadFullScreenAD()
        } else {
            interAD?.loadAD()
        }
    }

    override fun onDestroy() {
        interAD?.destroy()
    }

    override fun onShow() {
        interAD?.show()
    }
    override fun onShowFullScreenAD(activity: Activity) {
        interAD?.showFullScreenAD(activity)
    }
}
