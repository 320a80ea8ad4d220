/*
 * Plays one recording passed in the "audiobean" intent extra, draws its waveform, scrolls it with
 * playback, and lets the user seek, skip ten seconds, share, rename or delete the file. initViews
 * attaches an AudioPlayer presenter with a PlayerModelImpl and asks it to load the audio; the
 * PlayerView overrides (onAudioLoaded, updateProgress, setPlayingState, onPlaybackStopped,
 * onError) are where results come back into the screen. Renaming and deleting change the shared
 * audioInfo and set hasChanged, which finishWithResult turns into RESULT_OK. pendingName keeps a
 * requested name while a write-permission prompt is open, so onActivityResult can retry the
 * rename.
 */
package com.cytedex.voicerecorder.activity

import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts

import com.cytedex.voicerecorder.R
import com.zenvivel.umlibrary.UMPostUtils
import com.cytedex.voicerecorder.base.BaseActivity
import com.cytedex.voicerecorder.bean.AudioInfo
import com.cytedex.voicerecorder.uiview.ObservableScrollView
import com.cytedex.voicerecorder.uiview.PreWaveView

import recording.AudioDetails
import contract.PlayerControl
import contract.PlayerModel
import contract.PlayerView

import model.PlayerModelImpl

import app.player.AudioPlayer

import app.audio.AudioFileUtils
import app.audio.DialogUtils
import app.audio.DisplayUtils

class AudioPlayActivity : BaseActivity(), PlayerView {

    /**
     * Requested new name, kept so renameAudio can be retried after the permission prompt started
     * with request code 77.
     */
    private var pendingName: String? = null
    private var audioInfo: AudioInfo? = null
    private val displayMetrics = DisplayMetrics()
    private var playerPresenter: PlayerControl? = null
    private var playerModel: PlayerModel? = null
    /**
     * Set after a successful rename or delete; finishWithResult sends RESULT_OK only when it is
     * true.
     */
    private var hasChanged = false

    private lateinit var progressView: PreWaveView
    private lateinit var countTime: TextView
    private lateinit var preBody: LinearLayout
    private lateinit var preview: PreWaveView
    private lateinit var timeLayout: LinearLayout
    private lateinit var playModeText: TextView
    private lateinit var playerSeekBar: SeekBar
    private lateinit var playButton: ImageView
    private lateinit var audioName: TextView
    private lateinit var nowPlayTime: TextView
    private lateinit var scrollView: ObservableScrollView

    override fun getAppContext(): Context = applicationContext

    override fun getLayoutId(): Int = R.layout.activity_audio_play

    /**
     * The loading dialog shown here stays up until onAudioLoaded dismisses it, or until onDestroy
     * or a successful delete does. The typed getSerializableExtra overload exists only from API
     * 33, so older versions use the untyped call and cast the result.
     */
    override fun initViews() {
        DialogUtils.showLoadingDialog(this)
        audioInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("audiobean", AudioInfo::class.java)
        } else {
            intent.getSerializableExtra("audiobean") as AudioInfo
        }
        // Presenter and model are created only once, so a repeated initViews reuses them.
        if (playerPresenter == null) {
            playerPresenter = AudioPlayer()
        }
        if (playerModel == null) {
            playerModel = PlayerModelImpl()
        }
        // attach must come before loadAudio at the end of this method, so the presenter has a view
        // to report to.
        playerPresenter?.attach(this, playerModel!!)
        progressView = findViewById(R.id.progress_view)
        countTime = findViewById(R.id.tv_time)
        preBody = findViewById(R.id.ll_body)
        timeLayout = findViewById(R.id.rl_progress_time_keys)
        preview = findViewById(R.id.pre_view)
        playModeText = findViewById(R.id.record_encode)
        nowPlayTime = findViewById(R.id.tv_now_play_time)
        findViewById<Button>(R.id.btn_cancel).setOnClickListener { onCloseClick(it) }
        findViewById<ImageView>(R.id.iv_delete).setOnClickListener { onDeleteClick(it) }
        findViewById<ImageView>(R.id.iv_share).setOnClickListener { onShareClick(it) }
        playButton = findViewById(R.id.iv_play_pause)
        playButton.setOnClickListener { onPlayClick(it) }
        findViewById<ImageView>(R.id.iv_forward).setOnClickListener { onForwardClick(it) }
        findViewById<ImageView>(R.id.iv_rewind).setOnClickListener { onRewindClick(it) }
        audioName = findViewById(R.id.record_name)
        audioName.setOnClickListener { onNameClick(it) }
        playerSeekBar = findViewById(R.id.seekBar)
        playerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags seek here, so progress set by updateProgress does not feed back into
                // seekTo.
                if (fromUser) {
                    playerPresenter?.seekTo(seekBar?.progress!!, fromUser)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // When the drag ends, the final position is sent once more with fromUser false, and
            // the slide is logged.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                UMPostUtils.onEvent(applicationContext, "play_bart_slide")
                playerPresenter?.seekTo(seekBar!!.progress, false)
            }

        })
        scrollView = findViewById(R.id.scrollView)
        scrollView.setOnTouchListener { v, event -> onScrollTouch(v, event) }
        // Shows the name without its extension, e.g. "memo.wav" becomes "memo".
        audioName.text = audioInfo!!.name!!.substring(0, audioInfo!!.name!!.lastIndexOf("."))
        countTime.text = audioInfo!!.timeLength
        // Half-screen padding on each side lets the start and the end of the wave be scrolled to
        // the middle of the screen. For example, with a width of 1080 px and dpToPx(5f) returning
        // 15, the left padding is 1080/2-15-30 = 495 and the right padding is 525.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        preBody.setPadding(displayMetrics.widthPixels / 2 - DisplayUtils.dpToPx(5f) - 30, 0,
            displayMetrics.widthPixels / 2 - DisplayUtils.dpToPx(5f), 0)
        playerPresenter?.loadAudio(audioInfo!!)
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. Only an approved request leads to deleteAudio; a cancelled request
     * does nothing.
     */
    private val deleteLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                deleteAudio()
            }
        }

    private fun onCloseClick(view: View) {
        finishWithResult()
    }

    private fun onDeleteClick(view: View) {
        UMPostUtils.onEvent(applicationContext, "play_delete")
        // From API 30 the user is asked for write access to the recording's uri through
        // MediaStore.createWriteRequest, and deleteAudio runs from deleteLauncher after approval.
        // Older versions show a confirm dialog instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val editPendingIntent: PendingIntent =
                MediaStore.createWriteRequest(contentResolver, arrayListOf(Uri.parse(audioInfo!!.uriStr)))
            deleteLauncher.launch(IntentSenderRequest.Builder(editPendingIntent.intentSender).build())
        } else {
            DialogUtils.showConfirmDialog(this,
                resources.getString(R.string.confirm_delete),
                resources.getString(R.string.ask_delete),
                resources.getString(R.string.cancel),
                DeleteConfirm(this))
        }
    }

    /**
     * Nested class that holds the activity explicitly; onConfirm deletes the recording, and on
     * success deleteAudio itself dismisses this dialog.
     */
    class DeleteConfirm(private val activity: AudioPlayActivity) : DialogUtils.ConfirmListener {
        override fun onConfirm() {
            activity.deleteAudio()
        }

        override fun onCancel() {
            DialogUtils.dismissDialog()
        }
    }

    private fun onShareClick(view: View) {
        UMPostUtils.onEvent(applicationContext, "play_share_click")
        // Shares the content uri rather than the file path.
        val uris: ArrayList<Uri> = arrayListOf(Uri.parse(audioInfo!!.uriStr!!))
        AudioFileUtils.shareFiles(this, uris)
    }

    private fun onPlayClick(view: View) {
        UMPostUtils.onEvent(applicationContext, "play_click")
        playerPresenter?.playOrPause()
    }

    private fun onForwardClick(view: View) {
        UMPostUtils.onEvent(applicationContext, "forward10s")
        // 10000 ms is ten seconds, the same millisecond unit the seek bar uses.
        playerPresenter?.forward(10000)
    }

    private fun onRewindClick(view: View) {
        UMPostUtils.onEvent(applicationContext, "back10s")
        playerPresenter?.rewind(10000)
    }

    /**
     * The shown name (without extension) is both the dialog's starting text and the value
     * RenameInput compares against.
     */
    private fun onNameClick(view: View) {
        val name = (view as TextView).text.toString()
        DialogUtils.showInputDialog(this, true, name, RenameInput(name, this))
    }

    /**
     * Rejects an unchanged name, and rejects a name whose ".wav" file already exists in the record
     * directory; both cases show the same_filename message. The existence check always uses
     * ".wav", while renameAudio keeps the file's own suffix.
     */
    class RenameInput(private val original: String, private val activity: AudioPlayActivity) : DialogUtils.TextInputListener {
        override fun onInput(name: String) {
            if (name == original) {
                Toast.makeText(activity.applicationContext,
                    activity.applicationContext.resources.getString(R.string.same_filename), Toast.LENGTH_SHORT).show()
            } else {
                if (!AudioFileUtils.fileExists(AudioFileUtils.getRecordDir() + name + ".wav")) {
                    activity.renameAudio(activity.audioInfo!!, name)
                } else {
                    Toast.makeText(activity.applicationContext,
                        activity.applicationContext.resources.getString(R.string.same_filename), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Consuming every touch stops manual scrolling; the waveform scrolls only through updateProgress.
     */
    private fun onScrollTouch(view: View, motionEvent: MotionEvent): Boolean {
        return true
    }

    private fun updateWaveLayout() {
        // The waveform body is as wide as the whole recording in pixels, so scrollTo in updateProgress
        // can reach its end.
        val preViewSize = preview.millisToPixels(preview.framesToMillis(preview.getFrameCount()))
        // The half-screen paddings come on top, so the wave inside keeps its whole width.
        val bodyParam = FrameLayout.LayoutParams(preViewSize + preBody.paddingLeft + preBody.paddingRight,
            FrameLayout.LayoutParams.MATCH_PARENT)
        preBody.layoutParams = bodyParam
        // The time-key row gets only the wave's width, without the body's paddings.
        val timeParam = RelativeLayout.LayoutParams(
            preview.millisToPixels(preview.framesToMillis(preview.getFrameCount())),
            RelativeLayout.LayoutParams.MATCH_PARENT)
        timeLayout.layoutParams = timeParam
        // The seek bar works in milliseconds, the same unit updateProgress receives and millisToPixels
        // takes.
        playerSeekBar.max = preview.framesToMillis(preview.getFrameCount())
    }

    /**
     * The layout listener is set before the sound file is given to the views, so updateWaveLayout
     * can size everything from the loaded frame count whenever progressView calls it. Sample rates
     * other than the three listed leave the mode text as it was.
     */
    override fun onAudioLoaded(audioDetails: AudioDetails?) {
        progressView.setPreWaveViewListener { updateWaveLayout() }
        preview.setSoundFile(audioDetails)
        preview.refresh()
        progressView.setSoundFile(audioDetails)
        progressView.refresh()
        when (audioDetails!!.getSampleRate()) {
            8000 -> {
                playModeText.text = "WAV 8KHz"
            }

            22050 -> {
                playModeText.text = "WAV 22KHz"
            }

            44100 -> {
                playModeText.text = "WAV 44KHz"
            }
        }
        DialogUtils.dismissDialog()
    }

    /**
     * Playing shows iv_play_pause_selector; paused shows selector2, the same drawable
     * onPlaybackStopped uses.
     */
    override fun setPlayingState(isPlaying: Boolean) {
        if (isPlaying) {
            playButton.setBackgroundResource(R.drawable.iv_play_pause_selector)
        } else {
            playButton.setBackgroundResource(R.drawable.iv_play_pause_selector2)
        }
    }

    override fun onPlaybackStopped() {
        playButton.setBackgroundResource(R.drawable.iv_play_pause_selector2)
    }

    /**
     * position is in milliseconds. At 5000 ms the seek bar is set to 5000 and the scroll x becomes
     * millisToPixels(5000). Because of the half-screen left padding, that point of the wave sits
     * near the middle of the screen.
     */
    override fun updateProgress(position: Int) {
        playerSeekBar.progress = position
        scrollView.scrollTo(preview.millisToPixels(position), 0)
        nowPlayTime.text = AudioFileUtils.formatDuration(position.toLong())
    }

    /**
     * pendingName is stored first so a retry from onActivityResult has the name. From API 29 the
     * file is renamed through its media id; below that, it is renamed by path within the same
     * directory.
     */
    private fun renameAudio(audioInfo: AudioInfo, newName: String) {
        pendingName = newName
        try {
            // The suffix is the text after the last dot, e.g. "a.b.wav" gives ".wav".
            val parts = audioInfo.name!!.split(".")
            val suffix = ".${parts[parts.size - 1]}" // 获取后缀，如 .wav
            // e.g. "memo" + ".wav" gives "memo.wav".
            val newFileName = newName + suffix
            val path = audioInfo.path!!
            // Directory is everything before the last slash, e.g. "/x/Rec/a.wav" gives "/x/Rec".
            val dir = audioInfo.path!!.substring(0, audioInfo.path!!.lastIndexOf("/"))
            val newPath = "$dir/$newName$suffix"
            val renameResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AudioFileUtils.renameAudio(applicationContext, audioInfo.id, newName, suffix)
            } else {
                AudioFileUtils.renameFile(applicationContext, path, newPath)
            }
            if (renameResult) {
                // From API 29 the uri is rebuilt from the unchanged media id; below that, the
                // media store is rescanned at the old path, and the uri is the one the scan of the
                // new path gives.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    audioInfo.name = newFileName
                    audioInfo.path = AudioFileUtils.getRecordDir() + newFileName
                    val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioInfo.id)
                    audioInfo.uriStr = uri.toString()
                } else {
                    AudioFileUtils.scanMedia(applicationContext, path)
                    // The scan reports later through its callback, so uriStr is replaced only
                    // after scanFile has returned.
                    MediaScannerConnection.scanFile(applicationContext, arrayOf(newPath), null) { _, uri -> if (uri != null) audioInfo.uriStr = uri.toString() }
                    audioInfo.name = newFileName
                    audioInfo.path = AudioFileUtils.getRecordDir() + newFileName
                }
                // After a successful rename the player is reloaded with the updated audioInfo, and
                // the change is recorded for the result.
                audioName.text = newName
                playerPresenter?.stop() // 停止播放器更新路径
                playerPresenter?.loadAudio(audioInfo)
                hasChanged = true
                DialogUtils.dismissDialog()
            } else {
                DialogUtils.dismissDialog()
                Toast.makeText(applicationContext, resources.getString(R.string.duplicate), Toast.LENGTH_SHORT).show()
            }
        } catch (securityException: SecurityException) {
            // From API 29 only a RecoverableSecurityException is handled; any other
            // SecurityException is rethrown. Request code 77 links the user's answer to
            // onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val recoverableSecurityException = securityException as? RecoverableSecurityException ?: throw securityException
                // ask the user for write access; the rename is retried in onActivityResult
                startIntentSenderForResult(recoverableSecurityException.userAction.actionIntent.intentSender,
                    77, null, 0, 0, 0, null)
            } else {
                securityException.printStackTrace()
                Toast.makeText(applicationContext, resources.getString(R.string.duplicate), Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * An approved request 77 retries the rename with the same audioInfo and pendingName; a denied
     * request does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 77 && resultCode == RESULT_OK) {
            renameAudio(audioInfo!!, pendingName!!)
        }
    }

    /**
     * Deletes by file path, then scans that path so the media store can update its entry for it.
     * On success the dialog is dismissed and the activity closes with RESULT_OK; on failure the
     * screen stays open with a toast.
     */
    private fun deleteAudio() {
        if (AudioFileUtils.deleteFile(applicationContext, audioInfo!!.path!!)) {
            AudioFileUtils.scanMedia(applicationContext, audioInfo!!.path!!)
            hasChanged = true
            DialogUtils.dismissDialog()
            finishWithResult()
        } else {
            Toast.makeText(this, resources.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Back goes through finishWithResult so a rename or delete is still reported.
     */
    override fun onBackPressed() {
        finishWithResult()
    }

    /**
     * Without a change no result is set, so the caller gets the default RESULT_CANCELED.
     */
    private fun finishWithResult() {
        if (hasChanged) {
            setResult(RESULT_OK)
        }
        finish()
    }

    /**
     * Dismisses any open dialog and detaches the presenter attached in initViews.
     */
    override fun onDestroy() {
        super.onDestroy()
        DialogUtils.dismissDialog()
        playerPresenter?.detach()
    }

    /**
     * Calls finish directly, so no RESULT_OK is set here even if hasChanged is already true.
     */
    override fun onError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Analytics pause and resume calls are paired with the lifecycle.
     */
    override fun onPause() {
        super.onPause()
        UMPostUtils.onActivityPause(this)
    }

    override fun onResume() {
        super.onResume()
        UMPostUtils.onActivityResume(this)
    }
}
