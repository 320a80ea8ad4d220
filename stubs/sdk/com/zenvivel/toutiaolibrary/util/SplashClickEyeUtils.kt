// Stand-in for the Toutiao ad SDK wrapper's splash click-eye (com.zenvivel.toutiaolibrary): it
// serves no ad.
package com.zenvivel.toutiaolibrary.util

import android.view.ViewGroup

object SplashClickEyeUtils {

    /**
     * There is no click-eye to show, so the content view is left as it is.
     */
    fun showSplashClickEyeData(content: ViewGroup?) {
    }
}
