// Stand-in for the Toutiao ad SDK wrapper's splash card (com.zenvivel.toutiaolibrary): it serves
// no ad.
package com.zenvivel.toutiaolibrary.util

import android.app.Activity

class SplashCardManager private constructor() {

    /**
     * No splash ad was shown, so there is no card to carry into the activity.
     */
    fun canShowInnerActivityCard(): Boolean = false

    fun showInnerActivitySplashCard(activity: Activity) {
    }

    companion object {
        private val singleton by lazy { SplashCardManager() }

        fun getInstance(): SplashCardManager = singleton
    }
}
