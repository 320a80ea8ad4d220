/*
 * Runs the recorder as a foreground service that bound clients reach through LocalBinder. onCreate
 * posts a silent ongoing notification and creates one AudioRecorder, which lives until onDestroy
 * stops it and removes the notification. startRecording creates a new audio entry, opens a stream
 * to it, then prepares and starts the recorder. The recorder gets mono 16-bit microphone input at
 * the sample rate stored in preferences. The other public methods pass straight to the recorder
 * and do nothing once it is null.
 */
package com.cytedex.voicerecorder.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaRecorder.AudioSource
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import app.audio.AudioFileUtils
import app.audio.PrefKeys.PrefStore
import com.cytedex.voicerecorder.R
import recording.AudioDetails
import recording.AudioRecorder
import recording.RecordListener

class RecordService : Service() {
    private val binder = LocalBinder()
    private var recorder: AudioRecorder? = null
    private var currentPath = ""
    private var channel: NotificationChannel? = null
    private var notificationId = 0
    private var notificationManager: NotificationManager? = null

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // The id is the current epoch second truncated to Int; it is only passed to
            // startForeground.
            notificationId = (System.currentTimeMillis() / 1000).toInt()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Low importance with no sound, lights or vibration keeps the ongoing notification
                // silent; the channel must exist before a notification on it is built.
                channel = NotificationChannel("RecordAudioService", "录音笔", NotificationManager.IMPORTANCE_LOW
                ).apply {
                    enableLights(false) //关闭闪光
                }
                channel?.setSound(null, null)
                channel?.enableLights(false) //关闭闪光
                channel?.enableVibration(false)
                notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager!!.createNotificationChannel(channel!!)
                val builder = Notification.Builder(applicationContext, channel?.id).setSmallIcon(R.drawable.ic_fs_notify).setOngoing(true)
                val notification = builder.build()
                startForeground(notificationId, notification)
            } else {
                startForeground(notificationId, Notification())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (recorder == null) {
            recorder = AudioRecorder()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("录音", "录音进程被杀死")
        // A recording still under way is stopped, so its capture ends and its file is finished.
        recorder?.stop()
        recorder = null
        removeNotification()
        stopForeground(true)
    }

    private fun removeNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel != null) notificationManager?.deleteNotificationChannel(channel?.id)
        } else {
            notificationManager?.cancelAll()
        }
    }

    private fun startRecord() {
        currentPath = AudioFileUtils.getCurrentPath()
        val fileName = AudioFileUtils.getLastPathName(currentPath)
        val uri = AudioFileUtils.insertAudio(applicationContext, fileName)
        // With no entry created, the user sees a toast and nothing is prepared or started.
        if (uri == null) {
            Toast.makeText(applicationContext, "录制失败请重试", Toast.LENGTH_SHORT).show()
            return
        }
        // Throws if the resolver returns no stream; once prepared, the recorder closes the stream
        // after recording.
        val stream = contentResolver.openOutputStream(uri, "rw")!!
        recorder?.prepare(
            stream, currentPath, AudioDetails.Simple(
                AudioSource.MIC,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioFormat.CHANNEL_IN_MONO,
                PrefStore.getRecordSampleRate(applicationContext)
            )
        )
        recorder?.start()
    }

    /**
     * Gives clients bound in the same process direct access to this service's methods.
     */
    inner class LocalBinder : Binder() {
        fun getService(): RecordService = this@RecordService
    }

    /**
     * 录制状态监听
     * @param recordStateListener 监听回调
     */
    fun setRecordStateListener(recordStateListener: RecordListener) {
        recorder?.setListener(recordStateListener)
    }

    /**
     * Defaults to false while no recorder exists; after a stop the recorder reports paused as
     * true.
     */
    val isPaused: Boolean
        get() = recorder?.isPaused ?: false

    val isRecording: Boolean
        get() = recorder?.isRecording ?: false

    fun pauseRecording() {
        recorder?.pause()
    }

    fun clearRecordStateListener() {
        recorder?.clearListener()
    }

    fun resumeRecording() {
        recorder?.resume()
    }

    /**
     * Once no client is still bound, onDestroy follows, which stops any recording and removes the
     * notification.
     */
    fun shutDown() {
        stopSelf()
    }

    fun startRecording() {
        startRecord()
    }

    fun stopRecording() {
        recorder?.stop()
    }
}
