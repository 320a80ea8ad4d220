/*
 * Reads this app's own package and application info from PackageManager to report its version
 * code, version name and a meta-data channel value.
 */
package util

import android.content.Context
import android.content.pm.PackageManager

object AppInfoUtils {

    /**
     * 版本号（versionCode）
     */
    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    /**
     * 版本名（versionName），没有时为 ""
     */
    @Suppress("DEPRECATION")
    fun getVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * 友盟渠道号：manifest 中 application 下 meta-data "UMENG_CHANNEL" 的值，没有时为 ""
     */
    @Suppress("DEPRECATION")
    fun getUmengChannel(context: Context): String {
        // GET_META_DATA makes the package manager fill metaData; without that flag it comes back
        // null.
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return appInfo.metaData?.getString("UMENG_CHANNEL") ?: ""
    }
}
