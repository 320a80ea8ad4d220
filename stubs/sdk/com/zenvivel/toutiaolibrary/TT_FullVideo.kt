// Stand-in for the Toutiao ad SDK wrapper's full-screen video (com.zenvivel.toutiaolibrary): it
// serves no ad.
package com.zenvivel.toutiaolibrary

import android.app.Activity
import api.fullvideo.FullVideo_API_TT

class TT_FullVideo {

    /**
     * There is no ad to load, so the listener hears onError at once.
     */
    fun LoadTTFullVideo(activity: Activity, adId: String, type: Int, listener: FullVideo_API_TT.TTFullVideoListener) {
        listener.onError(-1, "no ad for $adId")
    }

    /**
     * Nothing was loaded, so there is nothing to show.
     */
    fun show(activity: Activity) {
    }
}
