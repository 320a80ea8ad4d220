/*
 * Keeps at most one RationaleDialog open through a single shared instance.
 */
package helper

import android.app.Activity

/**
 * Shows the permission rationale and holds it until dismiss() closes it. Showing another replaces
 * and closes the one before.
 */
class PermissionHelper private constructor() {

    private var rationaleDialog: RationaleDialog? = null

    fun showRationale(activity: Activity, text: String, callback: RationaleDialog.Callback) {
        // The previous dialog is closed first, so two never stack.
        rationaleDialog?.dismiss()
        rationaleDialog = RationaleDialog(activity, text, callback).apply { show() }
    }

    fun dismiss() {
        rationaleDialog?.dismiss()
        // Cleared so a second dismiss does nothing.
        rationaleDialog = null
    }

    companion object {
        private val instance = PermissionHelper()

        fun get(): PermissionHelper = instance
    }
}
