/*
 * Reports true only when there is an active network and it is connected; when no network is active
 * the result is false.
 */
package util

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /**
     * 当前是否有已连接的网络（需要 ACCESS_NETWORK_STATE 权限）
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
