/*
 * Opens an email app with the recipient and subject filled in, through a chooser.
 */
package feedback

import android.app.Activity
import android.content.Intent
import android.net.Uri

object FeedbackSender {

    /**
     * 通过邮件应用发送反馈：收件人为 address，主题为 subject，由用户在选择框中选邮件应用
     */
    fun send(activity: Activity, address: String, subject: String) {
        // The mailto: data limits the chooser to apps that handle email.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address"))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        activity.startActivity(Intent.createChooser(intent, "请选择邮件应用"))
    }
}
