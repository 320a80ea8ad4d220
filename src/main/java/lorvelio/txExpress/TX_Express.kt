/*
 * Loads one native express ad into a caller-supplied container and relays the ad SDK's lifecycle
 * events to a LoadExpressCallBack. loadExpress builds a NativeExpressAD whose listener, when the
 * ad arrives, destroys the previously held view, keeps the first view returned and preloads video
 * for video ads. It then puts that view into the container, reports onLoaded and starts rendering.
 * The render outcome arrives later through the same listener. The current ad and view live in
 * fields, so expressViewDestroy acts on whatever the latest load produced, and each new load
 * replaces the earlier one.
 */
package lorvelio.txExpress

import android.content.Context
import android.view.ViewGroup

import api.express.Express_API_TX

import com.qq.e.ads.cfg.VideoOption
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.ads.nativ.NativeExpressMediaListener
import com.qq.e.comm.util.AdError

class TX_Express : Express_API_TX() {

    /**
     * Kept in a field so the video options and the load call below can be applied after the
     * constructor returns; replaced on every loadExpress call.
     */
    private var expressAD: NativeExpressAD? = null

    /**
     * The view currently shown, shared by the load callback and expressViewDestroy; null until the
     * first ad arrives.
     */
    private var expressView: NativeExpressADView? = null


    override fun expressViewDestroy() {
        expressView?.destroy()
    }

    override fun loadExpress(
        context: Context,
        container: ViewGroup,
        NativePosID: String,
        callBack: LoadExpressCallBack
    ) {

        // The ad size is MATCH_PARENT by WRAP_CONTENT, so the ad fills the container's width and
        // sets its own height.
        expressAD = NativeExpressAD(
            context,
            ADSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            NativePosID,
            object : NativeExpressAD.NativeExpressADListener {
                override fun onADLoaded(list: List<NativeExpressADView>?) {
                    // The old view is destroyed before the field is overwritten, so a second load
                    // does not leave an earlier view alive with nothing pointing at it.
                    expressViewDestroy()
                    // Only the first element is used, which matches the single ad requested by
                    // loadAD(1). A null list leaves expressView null.
                    expressView = list?.get(0)
                    // pattern type 2 is a video ad
                    val isVideoAd = expressView?.boundData?.adPatternType == 2
                    if (isVideoAd) {
                        // mediaListener is a property declared further down. It is initialised
                        // when the object is built, before loadExpress can run.
                        expressView?.setMediaListener(mediaListener)
                        expressView?.preloadVideo()
                    }
                    // The container is cleared first so it holds only one ad view, and repeated
                    // loads do not stack views.
                    container.removeAllViews()
                    container.addView(expressView)
                    // onLoaded fires before render, so the caller sees the view attached but not
                    // yet drawn. The render result comes later through onRenderSuccess or
                    // onRenderFail.
                    callBack?.onLoaded()
                    expressView?.render()

                }

                override fun onNoAD(e: AdError?) {
                    callBack?.onNo(e!!.errorCode, e.errorMsg)
                }

                override fun onADClicked(view: NativeExpressADView?) {
                    callBack?.onClicked()
                }

                override fun onADExposure(view: NativeExpressADView?) {
                    callBack?.onExposure()
                }

                override fun onADClosed(view: NativeExpressADView?) {
                    callBack?.onClosed()
                }

                override fun onADLeftApplication(view: NativeExpressADView?) {
                    callBack?.onLeftApplication()
                }

                override fun onRenderFail(view: NativeExpressADView?) {
                    callBack?.onRenderFail()
                }

                override fun onRenderSuccess(view: NativeExpressADView?) {
                    callBack?.onRenderSuccess()
                }

            })
        //设置视频播放策略
        expressAD!!.setVideoOption(
            VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI)
                .setAutoPlayMuted(true).build()
        )
        //设置最大视频时长
        expressAD?.setMaxVideoDuration(30)
        //加载广告
        expressAD?.loadAD(1)
    }

    /**
     * Every callback is empty, so video progress and video errors are accepted but never passed on
     * to the caller.
     */
    private val mediaListener: NativeExpressMediaListener =
        object : NativeExpressMediaListener {
            override fun onVideoInit(nativeExpressADView: NativeExpressADView) {

            }

            override fun onVideoLoading(nativeExpressADView: NativeExpressADView) {

            }

            override fun onVideoReady(nativeExpressADView: NativeExpressADView, l: Long) {

            }

            override fun onVideoCached(nativeExpressADView: NativeExpressADView?) {

            }

            override fun onVideoStart(nativeExpressADView: NativeExpressADView) {

            }

            override fun onVideoPause(nativeExpressADView: NativeExpressADView) {

            }

            override fun onVideoComplete(nativeExpressADView: NativeExpressADView) {

            }

            override fun onVideoError(
                nativeExpressADView: NativeExpressADView,
                adError: AdError
            ) {


            }

            override fun onVideoPageOpen(nativeExpressADView: NativeExpressADView) {

            }

            override fun onVideoPageClose(nativeExpressADView: NativeExpressADView) {

            }
        }
}
