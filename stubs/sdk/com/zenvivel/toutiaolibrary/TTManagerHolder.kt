// Stand-in for the Toutiao ad SDK wrapper (com.zenvivel.toutiaolibrary): it serves no ad.
package com.zenvivel.toutiaolibrary

import android.content.Context
import android.util.Log

object TTManagerHolder {

    private var initSuccess = false

    /**
     * The flags only tune the real SDK and are ignored here. Initialisation always succeeds.
     */
    @JvmStatic
    fun doInit(context: Context, appId: String, vararg flags: Boolean) {
        Log.d("TTManagerHolder", "doInit $appId")
        initSuccess = true
    }

    /**
     * True once doInit has run.
     */
    @JvmStatic
    fun getInitSuccess(): Boolean = initSuccess
}
