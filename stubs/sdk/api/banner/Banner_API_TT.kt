// Stand-in for the Toutiao ad SDK's banner API (api.banner): it serves no ad.
package api.banner

import android.app.Activity
import android.view.ViewGroup

class Banner_API_TT private constructor() {

    /**
     * There is no banner to load, so the listener hears onError at once and the container stays
     * empty.
     */
    fun loadTTBanner(
        activity: Activity,
        container: ViewGroup,
        adId: String,
        widthDp: Int,
        heightDp: Int,
        count: Int,
        interval: Int,
        listener: TTBannerListener
    ) {
        listener.onError(-1, "no ad for $adId")
    }

    /**
     * Nothing was loaded, so there is nothing to release.
     */
    fun expressDestroy() {
    }

    interface TTBannerListener {
        fun onLoad(errorCode: Int)

        fun onError(errorCode: Int, errMsg: String)

        fun onObShow(adType: Int)

        fun onObClicked(adType: Int)

        fun onDislike()

        fun onRenderSuccess()

        fun onRenderFail(msg: String?, errorCode: Int)
    }

    companion object {
        private val singleton by lazy { Banner_API_TT() }

        fun getInstance(): Banner_API_TT = singleton
    }
}
