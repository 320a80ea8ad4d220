// Stand-in for the Umeng analytics wrapper (com.zenvivel.umlibrary): it serves no ad and sends
// nothing; each call writes one log line.
package com.zenvivel.umlibrary

import android.content.Context
import android.util.Log

/**
 * Keeps no state, so the order of calls, such as preInit before init or a policy grant, changes
 * nothing here.
 */
object UMPostUtils {

    private const val TAG = "UMPostUtils"

    fun preInit(context: Context, appKey: String, channel: String?) {
        Log.d(TAG, "preInit $appKey $channel")
    }

    fun init(context: Context) {
        Log.d(TAG, "init")
    }

    fun setDebugLog(enabled: Boolean) {
        Log.d(TAG, "setDebugLog $enabled")
    }

    fun submitPolicyGrant(context: Context, granted: Boolean) {
        Log.d(TAG, "submitPolicyGrant $granted")
    }

    fun onEvent(context: Context, eventId: String) {
        Log.d(TAG, "onEvent $eventId")
    }

    fun onEventMap(context: Context, eventId: String, map: Map<String, String>) {
        Log.d(TAG, "onEventMap $eventId $map")
    }

    fun onActivityResume(context: Context) {
        Log.d(TAG, "onActivityResume ${context.javaClass.simpleName}")
    }

    fun onActivityPause(context: Context) {
        Log.d(TAG, "onActivityPause ${context.javaClass.simpleName}")
    }
}
