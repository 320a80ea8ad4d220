/*
 * Drives the recorder's main screen. It starts and binds the recording service, wires the record,
 * stop, settings and folder buttons, and reads recording state from RecordManager, which both
 * toggleRecording and updateButtons query. Recording is allowed only once storage and microphone
 * permissions are held, as noted in permissionsGranted by initViews or onPermissionsGranted.
 * Listener callbacks update the timer and volume line, and completion moves through
 * onRecordFinished onto the UI thread, where finishRecording offers a rename and asks the media
 * scanner to index the file. When launched with the "isSplash" extra, handleIntent shows ads or
 * the daily rating prompt, and onDestroy releases the listener, the binding and the manager.
 */
package com.cytedex.voicerecorder.activity

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import api.banner.Banner_API_TT
import api.fullvideo.FullVideo_API_TT

import com.zenvivel.toutiaolibrary.TT_FullVideo
import com.zenvivel.toutiaolibrary.util.SplashCardManager
import com.zenvivel.toutiaolibrary.util.SplashClickEyeManager
import com.zenvivel.toutiaolibrary.util.SplashClickEyeUtils
import com.zenvivel.umlibrary.UMPostUtils
import com.cytedex.voicerecorder.R
import com.cytedex.voicerecorder.base.BaseActivity
import com.cytedex.voicerecorder.service.MoveWorker
import com.cytedex.voicerecorder.service.RecordService
import com.cytedex.voicerecorder.uiview.VoiceLineView
import com.tools.permissions.library.DOPermissions

import app.text.equalsIgnoreCase

import app.audio.AdAvailability
import app.audio.AudioFileUtils
import app.audio.DialogUtils
import app.audio.DisplayUtils
import app.audio.PrefKeys

import recorder.RecordManager

import rating.RatingDialog

import helper.DeviceUtils
import helper.PermissionHelper
import helper.RationaleDialog

import recording.RecordListener

import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Implements the permission callbacks so that results forwarded from onRequestPermissionsResult
 * through DOPermissions arrive back here.
 */
class MainActivity : BaseActivity(), DOPermissions.DOPermissionsCallbacks {

    /**
     * Set in initViews and read again by onDestroy to unbind, so initViews must have run before
     * the activity is destroyed.
     */
    private lateinit var serviceHandle: RecordManager.ServiceHandle

    /**
     * Gates recording: onRecordClick asks for permissions instead of recording while this is
     * false, and onStopClick does nothing.
     */
    private var permissionsGranted = false

    //是否处于后台，onPause 时置为 true
    private var inBackground = false

    private lateinit var recordBtn: ImageView
    private lateinit var flagBtn: ImageView
    private lateinit var stopBtn: ImageView
    private lateinit var settingBtn: Button
    private lateinit var folderBtn: Button
    private lateinit var dataText: TextView
    private lateinit var voiceTime: TextView
    private lateinit var modeText: TextView
    private lateinit var voiceLineView: VoiceLineView
    private lateinit var bannerBody: RelativeLayout
    /**
     * True only between onResume and onPause; a cached full-screen video is shown only while this
     * holds, otherwise the ready event is not acted on.
     */
    private var resumed = false

    /**
     * Kept so the cached-ready callback can show the same instance it loaded.
     */
    private var fullVideo: TT_FullVideo?=null

    /**
     * Kept so onDestroy can destroy the loaded banner; stays null when no banner was requested.
     */
    private var banner: Banner_API_TT?=null

    /**
     * Configured in initViews to fade between 0.1 and 1 alpha over 500 ms, reversing forever, so
     * one full blink cycle takes 1 s.
     */
    private val blinkAnimation = AlphaAnimation(0.1f, 1f)

    /**
     * Produces digits only, so the result can be turned into a Long; since year, month and day run
     * from most to least significant, numeric order matches calendar order.
     */
    private val dateFormat: DateFormat = SimpleDateFormat("yyyyMMdd")

    /**
     * Does nothing once the prompt is marked shown. The first call with the edited flag still
     * false only sets that flag, so the dialog can appear from the next call on. It appears when
     * no day is stored (0) or the stored day is earlier than today.
     */
    private fun showDailyPrompt() {
        if (!PrefKeys.PrefStore.isThumbupShown(applicationContext)) {
            val lastRuntime = PrefKeys.PrefStore.getLastRuntime(applicationContext)

            val date = Date(System.currentTimeMillis())
            val today = dateFormat.format(date)

            // 非首次进入，且上次记录的日期早于今天时弹出评分框
            if (PrefKeys.PrefStore.isThumbupEdited(applicationContext)
                && (lastRuntime == 0L || today.toLong() > lastRuntime)
            ) {
                // Dismissing or ignoring marks the prompt shown, which stops all later prompts;
                // rating only stores today's day.
                RatingDialog(this, object : RatingDialog.Listener {
                    override fun onDismiss() {
                        PrefKeys.PrefStore.setThumbupShown(applicationContext, true)
                    }

                    override fun onRated() {
                        val date = Date(System.currentTimeMillis())
                        val today = dateFormat.format(date)
                        // Storing today makes the today > lastRuntime test fail for the rest of
                        // the day, so the dialog returns on a later day while the shown flag stays
                        // false.
                        PrefKeys.PrefStore.setLastRuntime(applicationContext, today.toLong())
                    }

                    override fun onIgnored() {
                        PrefKeys.PrefStore.setThumbupShown(applicationContext, true)
                    }

                    override fun onShownChanged(shown: Boolean) {
                        PrefKeys.PrefStore.setThumbupShown(applicationContext, shown)
                    }
                }).show()
                // Skips the line below; the edited flag is already true on this path.
                return
            }
            // Reached on the first call, and also when the stored day is today or later.
            PrefKeys.PrefStore.setThumbupEdited(applicationContext, true)
        }
    }

    /**
     * Shows the rationale dialog first. Only on agree is the system request made, with request
     * code 32. Results come back through onRequestPermissionsResult to onPermissionsGranted or
     * onPermissionsDenied.
     */
    private fun requestPermissions() {
        PermissionHelper.get().showRationale(
            this,
            "1.需要开启存储权限,保证录制音频可以存储到手机,以及获取录音文件. \n 2.需要开启麦克风权限,如不开启将无法使用录音功能.",
            object : RationaleDialog.Callback {
                override fun onAgree() {
                    PermissionHelper.get().dismiss()
                    DOPermissions.getInstance().requestPermissions(
                        this@MainActivity,
                        "请开启存储权限和麦克风权限，如不开启将无法使用录音功能",
                        32,
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.RECORD_AUDIO"
                    )
                }
            })
    }

    /**
     * An empty newPath means the file kept its name, so only the original path is scanned. After a
     * rename, both the old and the new path are scanned.
     */
    private fun notifySavedFiles(path: String, newPath: String) {
        val paths = ArrayList<String>()
        paths.add(path)
        if (newPath != "") paths.add(newPath)

        MediaScannerConnection.scanFile(
            applicationContext,
            paths.toTypedArray(),
            null
        ) { p, uri ->
            onScanCompleted(p, uri)
        }

        // Shown right away, without waiting for the scan callback.
        Toast.makeText(this, resources.getString(R.string.saved_to_dcim), Toast.LENGTH_SHORT).show()
    }

    private fun onScanCompleted(path: String?, uri: Uri?) {

    }

    /**
     * Moves recordings left in the old folder into the record folder; KEEP leaves a pending move
     * alone.
     */
    private fun moveOldRecordings() {
        // Called both from initViews and from onPermissionsGranted; the fixed unique name means
        // these calls do not queue duplicate moves.
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "move_old_recordings", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(MoveWorker::class.java)
        )
    }

    /**
     * An in-activity splash card takes priority; the click-eye view is attached to the content
     * root only when no card can be shown, and if neither applies nothing happens.
     */
    private fun showSplashAd() {
        if (SplashCardManager.getInstance().canShowInnerActivityCard()) {
            SplashCardManager.getInstance().showInnerActivitySplashCard(this)
        } else if (SplashClickEyeManager.getInstance().isSupportSplashClickEye) {
            SplashClickEyeUtils.showSplashClickEyeData(findViewById<ViewGroup>(android.R.id.content))
        }
    }

    private fun onRecordClick(view: View) {
        if (permissionsGranted) {
            UMPostUtils.onEvent(applicationContext, "record_click")
            // Only the three sample rates below log a quality event; any other stored rate logs
            // just record_click.
            when (PrefKeys.PrefStore.getRecordSampleRate(applicationContext)) {
                8000 -> UMPostUtils.onEvent(applicationContext, "l_record")
                22050 -> UMPostUtils.onEvent(applicationContext, "m_record")
                44100 -> UMPostUtils.onEvent(applicationContext, "h_record")
            }
            toggleRecording()
        } else {
            requestPermissions()
        }
    }

    private fun onFlagClick(view: View) {
        if (permissionsGranted) {

        }
    }

    /**
     * The record button stays disabled until finishRecording calls updateButtons. The inactive
     * branch there re-enables it, so a new session cannot start before the previous one has
     * finished.
     */
    private fun onStopClick(view: View) {
        UMPostUtils.onEvent(applicationContext, "stop_click")
        if (permissionsGranted && RecordManager.isActive()) {
            recordBtn.isEnabled = false
            RecordManager.stopRecording()
        }
    }

    private fun onSettingClick(view: View) {
        UMPostUtils.onEvent(applicationContext, "set_click")
        // Request code 123 is matched in onActivityResult to refresh the mode label after settings
        // change.
        startActivityForResult(
            Intent(this, SettingActivity::class.java),
            123
        )
    }

    private fun onFolderClick(view: View) {
        UMPostUtils.onEvent(applicationContext, "folder_click")
        // Browsing files checks only write permission; the microphone is not required here.
        if (DOPermissions.getInstance().hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            startActivity(Intent(this, FolderActivity::class.java))
        } else {
            requestPermissions()
        }
    }

    /**
     * Listener callbacks can arrive off the main thread, so the view work is posted to the UI
     * thread.
     */
    private fun onRecordFinished(error: Boolean) {
        runOnUiThread { finishRecording(error) }
    }

    /**
     * Clears the listener and resets the buttons, then offers to rename the finished file. Same
     * name: scan and close. Taken name: toast with the dialog left open. Failed rename: toast with
     * the dialog open for another try. Success: scan both paths and close. For example,
     * recordedName "A" and input "B" rename the record dir's A.wav to B.wav.
     */
    private fun finishRecording(error: Boolean) {
        RecordManager.clearRecordListener()
        updateButtons()
        // Must be read before the next lines overwrite dataText with a fresh generated name for
        // the next recording.
        val recordedName = dataText.text.toString()
        voiceLineView.stopAnimation()
        dataText.text = AudioFileUtils.generateFileName()

        if (!error) {
            DialogUtils.showInputDialog(this, false, recordedName, object : DialogUtils.TextInputListener {
                override fun onInput(input: String) {
                    if (input == recordedName) {
                        notifySavedFiles(AudioFileUtils.getRecordDir() + recordedName + ".wav", "")
                        DialogUtils.dismissDialog()
                    } else {
                        val oldPath = AudioFileUtils.getRecordDir() + recordedName + ".wav"
                        val newPath = AudioFileUtils.getRecordDir() + input + ".wav"

                        if (!AudioFileUtils.fileExists(newPath)) {
                            val oldFile = File(oldPath)
                            val newFile = File(newPath)

                            if (oldFile.renameTo(newFile)) {
                                notifySavedFiles(oldPath, newPath)
                                DialogUtils.dismissDialog()
                            } else {
                                Toast.makeText(applicationContext,
                                    applicationContext.resources.getString(R.string.rename_failed_is_power),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            Toast.makeText(applicationContext,
                                applicationContext.resources.getString(R.string.file_name_has_exists),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            })
        } else {
            // On error no rename dialog is shown; the fresh name is already in place.
            Toast.makeText(this, "录音出现错误或无录音权限", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Three states: active and recording (timer blinks, pause icon), active and paused (no blink,
     * record icon), and inactive (timer reset to 00:00). Settings and folder stay disabled while a
     * session is active. Only the inactive branch re-enables recordBtn after onStopClick disabled
     * it.
     */
    private fun updateButtons() {
        if (RecordManager.isActive()) {
            settingBtn.isEnabled = false
            folderBtn.isEnabled = false
            if (RecordManager.isRecording()) {
                voiceTime.startAnimation(blinkAnimation)
                recordBtn.setBackgroundResource(R.drawable.btn_pause)
            } else {
                voiceTime.clearAnimation()
                recordBtn.setBackgroundResource(R.drawable.btn_record)
            }
        } else {
            settingBtn.isEnabled = true
            folderBtn.isEnabled = true
            voiceTime.clearAnimation()
            voiceTime.text = "00:00"
            recordBtn.isEnabled = true
            recordBtn.setBackgroundResource(R.drawable.btn_record)
        }
    }

    /**
     * A stored rate outside these three leaves the previous label unchanged.
     */
    private fun updateModeText() {
        when (PrefKeys.PrefStore.getRecordSampleRate(applicationContext)) {
            8000 -> modeText.text = "WAV 8KHz"
            22050 -> modeText.text = "WAV 22KHz"
            44100 -> modeText.text = "WAV 44KHz"
        }
    }

    /**
     * Acts only when the intent carries isSplash=true. With an interstitial available, the rating
     * prompt is deferred to the ad's close or error callback. Any exception here is printed rather
     * than thrown, so the screen still opens.
     */
    private fun handleIntent(intent: Intent?) {
        try {
            if (intent != null && intent.getBooleanExtra("isSplash", false)) {
                if (AdAvailability.hasBannerAd(applicationContext)) {
                    showBanner()
                }
                if (AdAvailability.hasInteractionAd(applicationContext)) {
                    showInteractionAd()
                } else {
                    showDailyPrompt()
                    showSplashAd()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * An active session toggles between pause and resume. Otherwise the microphone is tested, the
     * listener is registered with startRecord, the volume line starts, and startRecording begins
     * capture, in that order. updateButtons runs after each state change.
     */
    private fun toggleRecording() {
        if (RecordManager.isActive()) {
            if (RecordManager.isRecording()) {
                RecordManager.pauseRecording()
            } else {
                RecordManager.resumeRecording()
            }

            updateButtons()
        } else {
            if (AudioFileUtils.testMicrophone()) {
                RecordManager.startRecord(object : RecordListener {
                    override fun onTimeChanged(recordTime: String) {
                        voiceTime.text = recordTime
                    }

                    override fun onVolumeChanged(volume: Int) {
                        voiceLineView.setVolume(volume)
                    }

                    override fun onRecordFinished() {
                        onRecordFinished(false)
                    }

                    override fun onError(error: String?) {
                        // Errors take the same finish path as normal completion, with error=true
                        // so no rename dialog appears.
                        Log.e("录音", error)
                        onRecordFinished(true)
                    }
                })

                voiceLineView.startAnimation()
                RecordManager.startRecording()

                updateButtons()
            } else {
                Toast.makeText(this, "麦克风被占用", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun showBanner() {
        Log.e("Main", "showBanner")
        banner = Banner_API_TT.getInstance()
        // The banner width is the screen width passed through DisplayUtils.pxToDp; the result is
        // placed into bannerBody.
        banner?.loadTTBanner(
            this,
            bannerBody,
            "YOUR_BANNER_AD_ID",
            DisplayUtils.pxToDp(
                applicationContext,
                DisplayUtils.getScreenWidth(applicationContext)
            ),
            100,
            1,
            3000,
            object : Banner_API_TT.TTBannerListener {
                override fun onLoad(errorCode: Int) {

                }

                override fun onError(errorCode: Int, errMsg: String) {

                }

                override fun onObShow(adType: Int) {

                }

                override fun onObClicked(adType: Int) {

                }

                override fun onDislike() {

                }

                override fun onRenderSuccess() {

                }

                override fun onRenderFail(msg: String?, errorCode: Int) {

                }
            })
    }

    private fun showInteractionAd() {
        Log.e("Main", "showInteraction")

        // The ad unit is chosen by a case-insensitive match on the device manufacturer.
        @Suppress("DEPRECATION")
        val adId =
            if (DeviceUtils.getManufacturer(applicationContext).equalsIgnoreCase("huawei", true)) {
                "YOUR_HUAWEI_FULL_VIDEO_AD_ID"
            } else "YOUR_FULL_VIDEO_AD_ID"

        fullVideo = TT_FullVideo()
        fullVideo?.LoadTTFullVideo(this, adId, 1, object : FullVideo_API_TT.TTFullVideoListener {
            override fun onVideoComplete() {

            }

            // Shows the video only if the activity is in the foreground at the moment the cache
            // becomes ready.
            override fun onFullScreenVideoCachedReady() {
                if (resumed) {
                    fullVideo?.show(this@MainActivity)
                }
            }

            override fun onObShow() {
                UMPostUtils.onEvent(
                    applicationContext,
                    "main_chaping_show"
                )
            }

            override fun onObVideoBarClick() {
                UMPostUtils.onEvent(
                    applicationContext,
                    "main_chaping_click"
                )
            }

            override fun onObClose() {
                // Closing the ad is one of the two points where the deferred rating prompt runs.
                showDailyPrompt()
            }

            override fun onError(errorCode: Int, errMsg: String) {
                UMPostUtils.onEvent(
                    applicationContext,
                    "main_chaping_pullfailed"
                )
                Log.e("MainInteractionError", "$errMsg--$errorCode")
                // A failed load still leads to the rating prompt, so the daily prompt is not lost
                // when no ad is shown.
                showDailyPrompt()
            }

            override fun onSkippedVideo() {
                UMPostUtils.onEvent(
                    applicationContext,
                    "main_chaping_skip"
                )
            }
        })
    }

    /**
     * The toast appears only if write or microphone permission is still missing; read permission
     * is not checked.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (!DOPermissions.getInstance().hasPermissions(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO"
            )
        ) {
            Toast.makeText(this, "没有授予权限", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * May be called for a partial grant, so both required permissions are checked again. The setup
     * matches initViews: create the record dir, queue the move, then allow recording.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (DOPermissions.getInstance().hasPermissions(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO"
            )
        ) {
            Toast.makeText(this, "授予权限成功", Toast.LENGTH_SHORT).show()
            AudioFileUtils.ensureDir(AudioFileUtils.getRecordDir())
            moveOldRecordings()
            permissionsGranted = true
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    /**
     * From Android O the service must be started as a foreground service, since background starts
     * are restricted there. The blink animation is configured before updateButtons, which may
     * start it. handleIntent runs last, after the views and permissions are ready.
     */
    override fun initViews() {
        val serviceIntent = Intent(this, RecordService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }

        // Both connection callbacks are empty; state is read through RecordManager rather than
        // from the binder passed here.
        serviceHandle = RecordManager.bindService(this, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {}

            override fun onServiceDisconnected(name: ComponentName) {}
        })

        bannerBody = findViewById(R.id.banner_body)

        recordBtn = findViewById<ImageView>(R.id.btn_record).apply {
            setOnClickListener { view ->
                onRecordClick(view)
            }
        }

        flagBtn = findViewById<ImageView>(R.id.btn_flag).apply {
            setOnClickListener { view ->
                onFlagClick(view)
            }
        }

        stopBtn = findViewById<ImageView>(R.id.btn_stop).apply {
            setOnClickListener { view ->
                onStopClick(view)
            }
        }

        settingBtn = findViewById<Button>(R.id.btn_setting).apply {
            setOnClickListener { view ->
                onSettingClick(view)
            }
        }

        folderBtn = findViewById<Button>(R.id.btn_folder).apply {
            setOnClickListener { view ->
                onFolderClick(view)
            }
        }

        dataText = findViewById(R.id.dataText)
        voiceTime = findViewById(R.id.voiceTime)
        modeText = findViewById(R.id.modeText)
        voiceLineView = findViewById(R.id.voiceLine)

        // The pre-generated name is shown before recording and later read back by finishRecording
        // as the recorded file's name.
        dataText.text = AudioFileUtils.generateFileName()
        updateModeText()
        blinkAnimation.apply {
            duration = 500
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        }

        updateButtons()

        if (DOPermissions.getInstance().hasPermissions(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO"
            )
        ) {
            AudioFileUtils.ensureDir(AudioFileUtils.getRecordDir())
            moveOldRecordings()
            permissionsGranted = true
        }

        handleIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result refreshes the label; a cancelled settings screen leaves it as is.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            updateModeText()
        }
    }

    /**
     * Drops the listener that refers to this activity's views, releases the binding made in
     * initViews, shuts the manager down, and destroys any banner.
     */
    override fun onDestroy() {
        super.onDestroy()

        RecordManager.clearRecordListener()
        RecordManager.unbindService(serviceHandle)
        RecordManager.shutDown()
        banner?.expressDestroy()
    }

    /**
     * Back during an active session moves the task to the background instead of finishing the
     * activity, so onDestroy's shutdown does not run mid-recording.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK && RecordManager.isActive()) {
            moveTaskToBack(true)
            false
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * A relaunch that reuses this activity runs the same splash handling as the first launch.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        UMPostUtils.onActivityPause(this)
        inBackground = true
    }

    /**
     * Forwarding to DOPermissions is what triggers onPermissionsGranted or onPermissionsDenied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        DOPermissions.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onRestart() {
        super.onRestart()
        inBackground = false
    }

    /**
     * Together with onPause, this brackets the window in which a cached full-screen video may be
     * shown.
     */
    override fun onResume() {
        super.onResume()

        resumed = true

        UMPostUtils.onActivityResume(this)

        inBackground = false
    }
}
