// Stand-in for the splash ad SDK's listener (splash.*): it serves no ad.
package splash

interface SplashAdListener {
    fun onAdFailed()

    fun onAdClosed()

    fun onShow()

    fun onClick()

    fun onSuccess()
}
