/*
 * Reports the device maker from Build.MANUFACTURER; the context goes unused.
 */
package helper

import android.content.Context
import android.os.Build

object DeviceUtils {

    /**
     * 手机厂商，如 "HUAWEI"、"Xiaomi"
     */
    fun getManufacturer(context: Context): String = Build.MANUFACTURER
}
