/*
 * Drives one TT_FullVideo through load, show and close; the loader's callbacks, not the activity's
 * lifecycle, decide when the screen shows the ad and when it finishes.
 */
package com.cytedex.voicerecorder.activity

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import api.fullvideo.FullVideo_API_TT

import com.zenvivel.toutiaolibrary.TT_FullVideo

/**
 * Opened by ProcessLifecycleObserver on return from the background. It has no layout of its own:
 * it loads a full-screen video ad, shows it once cached, and finishes when the ad closes or fails.
 */
class FullVideoActivity : AppCompatActivity() {

    /**
     * Created in onCreate; the callbacks reach it through this field to show it.
     */
    private var fullVideo: TT_FullVideo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fullVideo = TT_FullVideo()
        fullVideo?.LoadTTFullVideo(this, "YOUR_FULL_VIDEO_AD_ID", 1, object : FullVideo_API_TT.TTFullVideoListener {
            // Completion, showing, clicks and skips need no action; only close and error end the
            // screen.
            override fun onVideoComplete() {

            }

            override fun onFullScreenVideoCachedReady() {
                // show is called only here, so nothing appears before the video is cached.
                fullVideo?.show(this@FullVideoActivity)
            }

            override fun onObShow() {

            }

            override fun onObVideoBarClick() {

            }

            override fun onObClose() {
                finish()
            }

            override fun onError(errorCode: Int, errMsg: String) {
                Log.e("FullVideoError", "$errMsg--$errorCode")
                finish()
            }

            override fun onSkippedVideo() {

            }
        })
    }
}
