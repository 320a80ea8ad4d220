// Stand-in for the Toutiao ad SDK wrapper's splash click-eye (com.zenvivel.toutiaolibrary): it
// serves no ad.
package com.zenvivel.toutiaolibrary.util

class SplashClickEyeManager private constructor() {

    /**
     * No splash ad was shown, so there is nothing to shrink into a click-eye.
     */
    val isSupportSplashClickEye: Boolean
        get() = false

    companion object {
        private val singleton by lazy { SplashClickEyeManager() }

        fun getInstance(): SplashClickEyeManager = singleton
    }
}
