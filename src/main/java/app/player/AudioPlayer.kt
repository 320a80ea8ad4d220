/*
 * Plays one audio file at a time through a single MediaPlayer and reports to a weakly held view.
 * loadAudio checks that the file exists and hands it to LoadTask, which sets the data source,
 * starts asynchronous preparation and builds AudioDetails off the main thread, then reports
 * success or failure on it. The prepared callback unlocks playOrPause, which starts or pauses
 * playback together with the 100 ms progress ticker. Seeking pauses, repositions, reports progress
 * and resumes when shouldPlay is set; stop resets the player for the next load, and detach
 * releases it for good.
 */
package app.player

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import app.audio.AudioFileUtils
import com.cytedex.voicerecorder.bean.AudioInfo
import contract.PlayerControl
import contract.PlayerModel
import contract.PlayerView
import recording.AudioDetails
import java.lang.ref.WeakReference

/**
 * 基于MediaPlayer的音频播放实现
 */
class AudioPlayer : PlayerControl {

    /** bind的View */
    private var viewRef: WeakReference<PlayerView>? = null
    /** 记录attach传入的数据 */
    private var model: PlayerModel? = null

    /** 音频文件的Uri */
    private var sourceUri: Uri? = null
    /** 是否已经准备好播放音频 */
    private var prepared: Boolean = false
    /** 是否处于播放状态，跳转后据此继续播放 */
    private var shouldPlay = false

    /**
     * Created once and reused: stop() resets it to the idle state so the next load can call
     * setDataSource again. detach() releases it.
     */
    private var player: MediaPlayer? = MediaPlayer()

    /**
     * Looked up on each use, so it becomes null once detach clears the reference or the view is
     * collected.
     */
    private val playerView: PlayerView?
        get() = viewRef?.get()

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this player, and the
     * ticker runs there.
     */
    private val mHandler = Handler()
    /** 更新进度 */
    private val mTicker: Runnable = object : Runnable {
        override fun run() {
            // Reschedules itself every 100 ms until removeCallbacks runs on pause, finish or
            // detach.
            playerView!!.updateProgress(player!!.getCurrentPosition())
            mHandler.postDelayed(this, 100L)
        }
    }

    /**
     * 加载音频文件
     */
    @SuppressLint("StaticFieldLeak")
    inner class LoadTask : AsyncTask<AudioInfo, Any, AudioDetails?>() {
        /**
         * prepareAsync only starts preparation, so the details can come back before prepared is
         * true. Any exception, including the one prepare rethrows, ends in null.
         */
        override fun doInBackground(vararg info: AudioInfo): AudioDetails? {
            try {
                sourceUri = Uri.parse(info[0].uriStr)
                //加载音频
                prepare()
                val details = AudioDetails()
                //设置音频数据
                details.setSource(
                    viewRef!!.get()!!.getAppContext(),
                    sourceUri, info[0].size, null
                )
                return details
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Runs on the main thread, where the view can be touched.
         */
        override fun onPostExecute(result: AudioDetails?) {
            super.onPostExecute(result)
            //通知音频加载结果
            if (result != null) {
                playerView?.onAudioLoaded(result)
            } else
                playerView?.onError("载入文件出错")
        }
    }

    /**
     * 播放结束
     */
    private fun onPlaybackFinished() {
        // Clearing shouldPlay keeps seekTo, rewind and forward from restarting playback after the
        // end.
        mHandler.removeCallbacks(mTicker)
        shouldPlay = false
        playerView?.onPlaybackStopped()
    }

    /**
     * 设置数据源，异步准备播放
     */
    private fun prepare() {
        try {
            // The listeners are registered before prepareAsync so the prepared callback cannot be
            // missed.
            player?.setOnCompletionListener { onPlaybackFinished() }
            // Returning false lets MediaPlayer go on to call the completion listener, which stops
            // the ticker.
            player?.setOnErrorListener { _, _, _ ->
                playerView?.onError("音频加载失败 请退出重试")
                Log.e("录音", "加载音频出错")
                false
            }
            // prepared turns true only here; playOrPause refuses to play until then.
            player?.setOnPreparedListener { prepared = true }
            player!!.setDataSource(viewRef!!.get()!!.getAppContext(), sourceUri!!)
            // Audio attributes only take effect when set before preparation, hence before
            // prepareAsync.
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setFlags(AudioAttributes.FLAG_LOW_LATENCY)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build()
            player!!.setAudioAttributes(audioAttributes)
            player!!.prepareAsync()
        } catch (e: Exception) {
            playerView?.onError("音频加载失败 请退出重试")
            e.printStackTrace()
            // The load task must not go on to report the audio as loaded.
            throw e
        }
    }

    override fun attach(view: PlayerView, model: PlayerModel) {
        this.model = model
        viewRef = WeakReference(view)
    }

    override fun detach() {
        if (viewRef != null) {
            viewRef!!.clear()
            viewRef = null
        }

        mHandler.removeCallbacks(mTicker)
        //停止播放
        stop()
        // The screen is gone, so the player's decoder and audio output are given back.
        player?.release()
        player = null
    }

    override fun seekTo(offset: Int, ignoreFastDrag: Boolean) {
        // True pauses, seeks and reports the new position; false moves nothing and only resumes if
        // playback was on before.
        if (ignoreFastDrag) {
            if (player!!.isPlaying()) player!!.pause()

            player!!.seekTo(offset)
            playerView!!.updateProgress(player!!.getCurrentPosition())
        } else if (shouldPlay) player!!.start()

    }

    override fun rewind(offset: Int) {
        // With position 3000 and offset 5000, 3000 - 5000 < 0, so it seeks to 0; with position
        // 20000 it seeks to 15000.
        if ((player!!.duration <= offset) || (player!!.currentPosition - offset < 0)) {
            if (player!!.isPlaying()) player!!.pause()

            player!!.seekTo(0)
        } else {
            if (player!!.isPlaying()) player!!.pause()

            player!!.seekTo(player!!.currentPosition - offset)
        }
        playerView!!.updateProgress(player!!.currentPosition)
        // Resumes only when the user had been playing.
        if (shouldPlay) player!!.start()
    }

    override fun stop() {
        // Cleared first, so playOrPause refuses to play until a new load is prepared again.
        prepared = false

        if (player != null) {
            if (player!!.isPlaying()) player!!.stop()
            // reset returns the player to the idle state, where setDataSource is allowed again.
            player!!.reset()
        }
    }

    override fun playOrPause() {
        if (player == null) {
            playerView?.onError("初始化错误");
        } else {
            // If the file is not yet prepared, playback is refused and an error message is shown.
            if (prepared) {
                if (player!!.isPlaying()) {
                    shouldPlay = false
                    player!!.pause()
                    mHandler.removeCallbacks(mTicker)
                    playerView?.setPlayingState(false);
                } else {
                    shouldPlay = true
                    player!!.start()
                    // The ticker is started and stopped together with playback, so progress
                    // updates only while playing.
                    mHandler.post(mTicker);
                    playerView?.setPlayingState(true)
                }
            } else {
                playerView?.onError("音频未加载完毕");
            }
        }
    }

    override fun loadAudio(info: AudioInfo) {
        // The Uri is stored here and set again inside LoadTask.
        if (AudioFileUtils.fileExists(info.path!!)) {
            sourceUri = Uri.parse(info.uriStr)
            LoadTask().execute(info)
        } else
            playerView?.onError("文件不存在")
    }

    override fun forward(offset: Int) {
        // With duration 60000, position 58000 and offset 5000, 63000 > 60000, so it jumps to the
        // end and finishes; from position 10000 it seeks to 15000.
        if ((player!!.duration <= offset) || (player!!.currentPosition + offset > player!!.duration)) {
            if (player!!.isPlaying()) player!!.pause()
            player!!.seekTo(player!!.duration)
            onPlaybackFinished()
        } else {
            if (player!!.isPlaying()) player!!.pause()
            player!!.seekTo(player!!.currentPosition + offset)
        }
        playerView!!.updateProgress(player!!.currentPosition)
        // The position check keeps playback from restarting at the very end.
        if (shouldPlay && player!!.currentPosition < player!!.duration) player!!.start()
    }
}
