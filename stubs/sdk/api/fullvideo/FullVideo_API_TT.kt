// Stand-in for the Toutiao ad SDK's full-screen video API (api.fullvideo): it serves no ad.
package api.fullvideo

class FullVideo_API_TT {

    interface TTFullVideoListener {
        fun onVideoComplete()

        fun onFullScreenVideoCachedReady()

        fun onObShow()

        fun onObVideoBarClick()

        fun onObClose()

        fun onError(errorCode: Int, errMsg: String)

        fun onSkippedVideo()
    }
}
