/*
 * Builds a new AlertDialog on each show, with a checkbox added below the message, and maps each
 * way of closing it to one Listener call.
 */
package rating

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.FrameLayout

/**
 * The daily prompt to rate the app. Rating opens the app's store page and reports onRated; the
 * negative button reports onIgnored; cancelling (Back) reports onDismiss; the "不再提示" box
 * reports each change through onShownChanged.
 */
class RatingDialog(private val activity: Activity, private val listener: Listener) {

    interface Listener {
        fun onRated()
        fun onDismiss()
        fun onIgnored()
        fun onShownChanged(shown: Boolean)
    }

    fun show() {
        // Unticked at first; each tick or untick reports isChecked, so onShownChanged gets true
        // when the box is ticked.
        val checkBox = CheckBox(activity).apply {
            text = "不再提示"
            setOnCheckedChangeListener { _, isChecked -> listener.onShownChanged(isChecked) }
        }
        // 20 dp of side padding in pixels; at density 3.0 that is 60 px.
        val padding = (20 * activity.resources.displayMetrics.density).toInt()
        val content = FrameLayout(activity).apply {
            setPadding(padding, 0, padding, 0)
            addView(checkBox)
        }
        AlertDialog.Builder(activity)
            .setTitle("给个好评吧")
            .setMessage("如果您喜欢这款录音机，请到应用市场给我们一个好评，您的支持是我们前进的动力！")
            .setView(content)
            .setPositiveButton("去评分") { _, _ ->
                openStorePage()
                // Reported after openStorePage even when no store could open the page, since that
                // failure is caught there.
                listener.onRated()
            }
            .setNegativeButton("残忍拒绝") { _, _ -> listener.onIgnored() }
            // Only a cancel (Back) reports onDismiss; the buttons dismiss without cancelling.
            .setOnCancelListener { listener.onDismiss() }
            .show()
    }

    private fun openStorePage() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
            activity.startActivity(intent)
        } catch (e: Exception) {
            // No store app to open the page
            e.printStackTrace()
        }
    }
}
