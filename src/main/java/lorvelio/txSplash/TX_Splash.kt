/*
 * Fetches a splash ad and shows it directly in a given ViewGroup, forwarding load, present, click,
 * dismiss and failure events to a TXSplashListener. When the ad asks to download an app,
 * showDownloadConfirm parses the ad's apk info and shows a confirmation dialog. Either answer in
 * that dialog is reported to the listener as a dismissal.
 */
package lorvelio.txSplash

import android.app.Activity
import android.view.ViewGroup

import api.splash.Splash_API_TX

import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.compliance.DownloadConfirmCallBack
import com.qq.e.comm.util.AdError

import lorvelio.download.DownloadApkConfirmDialog
import lorvelio.download.DownloadConfirmHelper

class TX_Splash : Splash_API_TX() {


    override fun loadSplashTx(view: ViewGroup, adposid: String, listener: TXSplashListener) {
        // The Context comes from the view the ad will be shown in.
        val splashAD = SplashAD(view.context, adposid, object : SplashADListener {
            override fun onADDismissed() {
                listener.onDismissed()
            }

            override fun onNoAD(p0: AdError?) {
                // The error code is converted to a string. If p0 is null, the listener receives
                // the string "null" and a null message.
                listener.onFailed(p0?.errorCode.toString(), p0?.errorMsg)
            }

            override fun onADPresent() {
                listener.onPresent()
            }

            override fun onADClicked() {
                listener.onClick()
            }

            override fun onADTick(p0: Long) {

            }

            override fun onADExposure() {
            }

            override fun onADLoaded(p0: Long) {
                listener.onLoaded()
            }

        }, 5000)
        // The SDK's activity, style flags, apk info and decision callback are passed through
        // unchanged to showDownloadConfirm.
        splashAD.setDownloadConfirmListener { activity, i, s, downloadConfirmCallBack ->
            showDownloadConfirm(listener, activity, i, s, downloadConfirmCallBack)
        }

        splashAD.fetchAndShowIn(view)

    }

    private fun showDownloadConfirm(
        listener: TXSplashListener,
        activity: Activity, style: Int, apkInfo: String?, callback: DownloadConfirmCallBack?,
    ) {
        val apkInfos = DownloadConfirmHelper.getApkInfo(apkInfo)
        // The SDK's callback goes to the dialog as is. The extra callback object exists only to
        // notify the splash listener.
        val dialog = DownloadApkConfirmDialog(activity, apkInfos, callback,
            object : DownloadApkConfirmDialog.TXDownloadConfirmCallBack {
                // Cancel and confirm both end the splash from the listener's point of view, so
                // each one reports onDismissed.
                override fun onCancel() {
                    listener.onDismissed()
                }

                override fun onConfirm() {
                    listener.onDismissed()
                }
            })
        // style flag 0x100 switches on the extra dialog option
        if (style and 0x100 != 0) {
            dialog.applyStyleOption()
        }
        dialog.show()
    }
}
