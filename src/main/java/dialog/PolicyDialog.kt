/*
 * Builds and shows an AlertDialog around the given policy text, then routes its two buttons to an
 * optional Listener.
 */
package dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

/**
 * The privacy-policy consent shown on first launch. It cannot be cancelled: agreeing closes it,
 * declining only tells the listener and leaves it showing, so the user can still agree.
 */
class PolicyDialog(private val activity: Activity, private val text: String) {

    interface Listener {
        fun onAgree()
        fun onDecline()
    }

    /**
     * Optional; with none set, agreeing just closes the dialog and declining does nothing.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun show() {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("用户协议与隐私政策")
            .setMessage(text)
            .setPositiveButton("同意", null)
            .setNegativeButton("不同意", null)
            .setCancelable(false)
            .create()
        // Together with setCancelable(false), this means Back and outside taps cannot close it,
        // leaving the buttons as the only way out.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // The button listeners are set after show() so that a click does not close the dialog by
        // itself; only agreeing dismisses it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // The dialog is dismissed before onAgree runs.
            dialog.dismiss()
            listener?.onAgree()
        }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
            listener?.onDecline()
        }
    }
}
