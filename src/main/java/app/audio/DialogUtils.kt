/*
 * Builds custom AlertDialogs from layouts for text input, confirmation and loading, and keeps the
 * most recently shown one in currentDialog so dismissDialog can close it. Button clicks only
 * forward to the caller's listener and never close the dialog, so the caller must call
 * dismissDialog.
 */
package app.audio

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.cytedex.voicerecorder.R

object DialogUtils {

    /**
     * Holds only the latest dialog; showing another overwrites the reference without closing the
     * earlier one.
     */
    private var currentDialog: AlertDialog? = null

    interface TextInputListener {
        fun onInput(str: String)
    }

    interface ConfirmListener {
        fun onConfirm()
        fun onCancel()
    }

    /**
     * All spaces are stripped, so input made only of spaces counts as empty and shows a hint toast
     * instead of calling the listener.
     */
    private fun onConfirmClick(inputEdit: EditText, clickListener: TextInputListener, context: Context, v: View) {
        val inputStr = inputEdit.text.toString().replace(" ", "")
        if ("" != inputStr) {
            clickListener.onInput(inputStr)
        } else {
            Toast.makeText(
                context.applicationContext,
                context.applicationContext.resources.getString(R.string.str_input_tip),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun onPositiveClick(clickListener: ConfirmListener, v: View) {
        clickListener.onConfirm()
    }

    private fun onNegativeClick(clickListener: ConfirmListener, v: View) {
        clickListener.onCancel()
    }

    /**
     * Clears the reference only when the dialog is still showing.
     */
    fun dismissDialog() {
        currentDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                currentDialog = null
            }
        }
    }

    fun showInputDialog(context: Context, cancel: Boolean, inputText: String, clickListener: TextInputListener) {
        val builder = AlertDialog.Builder(context)
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_input, null, false)
        val confirmBTN = contentView.findViewById<Button>(R.id.save_btn)
        val inputEdit = contentView.findViewById<EditText>(R.id.dlg_input)
        inputEdit.setText(inputText)
        inputEdit.selectAll()
        confirmBTN.setOnClickListener { v -> onConfirmClick(inputEdit, clickListener, context, v) }
        currentDialog =
            builder.setView(contentView)
                .create()
                .apply {
                setCanceledOnTouchOutside(cancel)
                show()
            }
        // Posted with a delay so focus and the soft keyboard are requested after the dialog has
        // been shown.
        val runnable = Runnable {
            inputEdit.isFocusableInTouchMode = true
            inputEdit.selectAll()
            inputEdit.requestFocus()
            // 显示键盘
            val inputManager = inputEdit.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(inputEdit, 0)
        }
        try {
            inputEdit.postDelayed(runnable, 500L)
        } catch (e: Exception) {
        }

    }

    fun showConfirmDialog(
        context: Context,
        messagetext: String,
        oktext: String,
        notext: String,
        clickListener: ConfirmListener
    ) {
        val builder = AlertDialog.Builder(context)
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null, false)
        val confirmBTN = contentView.findViewById<Button>(R.id.dlg_confirm)
        val cancelBTN = contentView.findViewById<Button>(R.id.dlg_cancel)
        val messageTV = contentView.findViewById<TextView>(R.id.dlg_msg)
        messageTV.text = messagetext
        confirmBTN.text = oktext
        cancelBTN.text = notext
        confirmBTN.setOnClickListener { v -> onPositiveClick(clickListener, v) }
        cancelBTN.setOnClickListener { v -> onNegativeClick(clickListener, v) }
        val mDialog = builder.setView(contentView)
            .create()
        mDialog.apply {
            // Neither an outside touch nor back closes this dialog; only the listener path with
            // dismissDialog does.
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            currentDialog = mDialog
            show()
        }
    }

    /**
     * Same non-cancelable setup, so the loading dialog stays until dismissDialog is called.
     */
    fun showLoadingDialog(context: Context) {
        currentDialog = AlertDialog.Builder(context)
            .setView(LayoutInflater.from(context).inflate(R.layout.dialog_loading, null, false))
            .create().apply {
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                show()
            }
    }
}
