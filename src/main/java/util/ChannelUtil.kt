/*
 * Reads the CHANNEL meta-data value from this app's manifest.
 */
package util

import android.content.Context
import android.content.pm.PackageManager

object ChannelUtil {

    /**
     * 渠道号：manifest 中 application 下 meta-data "CHANNEL" 的值，没有时为 ""
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getChannel(context: Context): String {
        // @JvmStatic above lets Java call ChannelUtil.getChannel without INSTANCE; GET_META_DATA
        // is what fills metaData.
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return appInfo.metaData?.getString("CHANNEL") ?: ""
    }
}
