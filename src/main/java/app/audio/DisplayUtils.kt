/*
 * Converts between dp and pixels and reads the screen width.
 */
package app.audio

import android.content.Context
import android.content.res.Resources

object DisplayUtils {

    fun dpToPx(f: Float): Int {
        val displayMetrics = Resources.getSystem().getDisplayMetrics()
        // Adding 0.5 rounds to nearest: 10 dp at density 2.75 gives 27.5, then 28.
        return (f * displayMetrics.density + 0.5f).toInt()
    }

    /**
     * 使用的屏幕的宽度
     */
    fun getScreenWidth(context: Context): Float {
        return context.resources.displayMetrics.widthPixels.toFloat()
    }

    /**
     * 像素转换成dp
     */
    fun pxToDp(context: Context, px: Float): Int {
        return (px / context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
