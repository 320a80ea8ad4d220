/*
 * Wraps one AlertDialog whose positive button reports to Callback and whose other ways out simply
 * close it.
 */
package helper

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

/**
 * Explains why the permissions are needed before they are asked for. Agreeing only tells the
 * callback; the caller closes the dialog (PermissionHelper.dismiss). Cancelling closes it and
 * asks for nothing.
 */
class RationaleDialog(
    private val activity: Activity,
    private val text: String,
    private val callback: Callback
) {

    interface Callback {
        fun onAgree()
    }

    /**
     * Null before show and after dismiss.
     */
    private var dialog: AlertDialog? = null

    fun show() {
        // Left cancelable, so Back closes the dialog; only outside taps are blocked below.
        dialog = AlertDialog.Builder(activity)
            .setTitle("权限申请")
            .setMessage(text)
            .setPositiveButton("同意", null)
            .setNegativeButton("取消", null)
            .create()
            .apply {
                setCanceledOnTouchOutside(false)
                show()
                // Set after show() so that agreeing does not close the dialog by itself.
                getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { callback.onAgree() }
            }
    }

    fun dismiss() {
        dialog?.let {
            // A dialog already closed by Cancel or Back is only dropped, not dismissed again.
            if (it.isShowing) {
                it.dismiss()
            }
        }
        dialog = null
    }
}
