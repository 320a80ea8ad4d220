/*
 * Drives the recording player screen under Robolectric. Each test stores WAV recordings with the
 * shared helpers, opens the list, taps a row, and builds the player from the intent the list tried
 * to start. Playback state is read through the seek bar, the time labels, the play button's
 * background resource and, by reflection, the presenter's MediaPlayer. The load task runs inline,
 * and the shadow MediaPlayer moves only as the main looper's clock moves, so every step is settled
 * by idling or advancing that looper before anything is checked. Rename, share and delete end by
 * handing the player's result back to the list and waiting for its rows to change.
 */
package com.cytedex.voicerecorder.activity

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioFileUtils
import com.cytedex.voicerecorder.R
import com.cytedex.voicerecorder.bean.AudioInfo
import com.cytedex.voicerecorder.uiview.PreWaveView
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.Executor

/**
 * The fixed screen size gives the seek bar and the wave view real widths, which touch() and the
 * pixel checks in play() depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PlaybackTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the main looper: idle() runs what is due now, and idleFor() also moves the clock,
     * which is what advances the shadow MediaPlayer's position.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        Host.install(app)
        // The player's load task runs at once, so each step is settled by idling the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
    }

    @After
    fun tearDown() = Host.uninstall()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Idles after the click so anything the click posted to the main thread has run before the
     * caller checks.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        looper.idle()
    }

    /** The player started from the list's row, with the intent it was started with. */
    private fun openPlayer(folder: Activity, row: Int = 0): Pair<AudioPlayActivity, Intent> {
        // Idling first lets the RecyclerView bind its rows; an unbound row gives a null holder and
        // the !! throws.
        looper.idle()
        folder.findViewById<RecyclerView>(R.id.rvAudios).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        // Robolectric records the start instead of launching it, so the player is built by hand
        // from the recorded intent. The intent is returned so a test can later feed a result back
        // to the list with it.
        val started = shadowOf(folder).nextStartedActivityForResult
        assertEquals(126, started.requestCode)
        val player = Robolectric.buildActivity(AudioPlayActivity::class.java, started.intent).setup().get()
        looper.idle()
        return Pair(player, started.intent)
    }

    private fun progress(player: Activity) = player.findViewById<SeekBar>(R.id.seekBar).progress

    /** Where the player is once its seek is done (Robolectric's MediaPlayer reports a seek only then). */
    private fun position(player: Activity): Int {
        looper.idle()
        // Reads the presenter's private MediaPlayer by field name, so renaming either field breaks
        // these tests.
        val presenter: Any = ReflectionHelpers.getField(player, "playerPresenter")
        return ReflectionHelpers.getField<MediaPlayer>(presenter, "player").currentPosition
    }

    private fun playing(player: Activity): Boolean {
        // True only if the position moves forward during 500 ms of looper time; a paused or
        // finished player gives false.
        val before = position(player)
        looper.idleFor(Duration.ofMillis(500))
        return position(player) > before
    }

    /**
     * The resource the play/pause background was created from. As the tests assert, it is
     * selector2 while stopped or paused and the other selector while playing.
     */
    private fun button(player: Activity) = shadowOf(player.findViewById<View>(R.id.iv_play_pause).background).createdFromResId

    /** Presses the seek bar at a share of its width, and lifts the finger if asked. */
    private fun touch(player: Activity, share: Float, lift: Boolean) {
        val bar = player.findViewById<SeekBar>(R.id.seekBar)
        // x lies inside the track and skips the padding, so a share of 0.5 lands on the track's
        // middle, which maps to about half of the bar's max.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * share
        val now = SystemClock.uptimeMillis()
        // Both events carry the same time and point. Without the up event the drag stays open,
        // which is how skipAndSeek checks the paused-while-dragging state.
        for (action in if (lift) listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP) else listOf(MotionEvent.ACTION_DOWN))
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.height / 2f, 0))
    }

    /** Job 7: a row opens the player with name, length, rate and waveform; play, pause, time, the end. */
    @Test
    fun play() {
        // A 6 s tone at 8 kHz fixes the labels checked below: 00:00:06 and WAV 8KHz.
        addRecording("tone.wav", 6.0)
        val (player, intent) = openPlayer(openFolder())
        assertEquals("tone.wav", (intent.getSerializableExtra("audiobean") as AudioInfo).name)
        // The name label drops the .wav extension, and the encoding label shows the format and the
        // sample rate.
        assertEquals(listOf("tone", "00:00:06", "WAV 8KHz"), listOf(R.id.record_name, R.id.tv_time, R.id.record_encode).map { text(player, it) })
        // A dialog was shown during loading, and it is closed once the inline load task has run.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val wave = player.findViewById<PreWaveView>(R.id.pre_view)
        // 6 s at 8 kHz in frames of 1024 samples, the whole wave laid out in the scroll body.
        assertEquals(47, wave.frameCount)
        // The wave view is exactly as wide as its 47 frames take in pixels, and the seek bar's max
        // is the same frame-based length in milliseconds, so bar positions and wave pixels share
        // one time scale.
        assertEquals(wave.millisToPixels(wave.framesToMillis(47)), wave.width)
        assertEquals(wave.framesToMillis(47), player.findViewById<SeekBar>(R.id.seekBar).max)

        assertEquals(R.drawable.iv_play_pause_selector2, button(player))
        click(player, R.id.iv_play_pause)
        assertEquals(R.drawable.iv_play_pause_selector, button(player))
        // One second of looper time moves the bar to 1000 ± 150 and the label to 00:00:01, and
        // scrolls the wave so that the played point sits at scrollX.
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(1000.0, progress(player).toDouble(), 150.0)
        assertEquals("00:00:01", text(player, R.id.tv_now_play_time))
        assertEquals(wave.millisToPixels(progress(player)), player.findViewById<View>(R.id.scrollView).scrollX)
        click(player, R.id.iv_play_pause)
        assertEquals(R.drawable.iv_play_pause_selector2, button(player))
        // After pausing, the position must not move in half a second.
        assertFalse(playing(player))
        click(player, R.id.iv_play_pause)
        // Playing on from about 1 s for another 6 s passes the end of the 6 s file, so completion
        // must reset the button to the stopped look.
        looper.idleFor(Duration.ofSeconds(6))
        assertEquals(R.drawable.iv_play_pause_selector2, button(player))
    }

    /** AudioPlayer: 10 s forward and back clamped at both ends; a drag pauses, release resumes only if playing. */
    @Test
    fun skipAndSeek() {
        // 25 s leaves room for two full 10 s skips and then a clamped third.
        addRecording("long.wav", 25.0)
        val (player, _) = openPlayer(openFolder())
        click(player, R.id.iv_play_pause)
        // at is where the play click left the player, at or near 0.
        val at = position(player)
        // Each forward skip adds exactly 10000 ms, first to at+10000 and then to at+20000, and
        // playback carries on.
        assertEquals(listOf(at + 10000, at + 20000), List(2) { click(player, R.id.iv_forward); position(player) })
        assertTrue(playing(player))
        // From about 20 s, a third skip would pass 25 s, so it clamps to the end (25000). That
        // also stops playback and resets the button.
        click(player, R.id.iv_forward)
        assertEquals(25000, position(player))
        assertEquals(R.drawable.iv_play_pause_selector2, button(player))
        assertFalse(playing(player))
        // Rewinding from 25000 gives 15000, then 5000, and then 5000-10000 clamps to 0.
        assertEquals(listOf(15000, 5000, 0), List(3) { click(player, R.id.iv_rewind); position(player) })

        click(player, R.id.iv_play_pause)
        // Pressing the middle without lifting seeks to within 300 ms of half the bar's max, and
        // the player stays paused while the finger is down.
        touch(player, 0.5f, false)
        assertEquals(player.findViewById<SeekBar>(R.id.seekBar).max / 2.0, position(player).toDouble(), 300.0)
        assertFalse(playing(player))
        // Lifting resumes playback because the player was playing when the drag began.
        touch(player, 0.5f, true)
        assertTrue(playing(player))
        click(player, R.id.iv_play_pause)
        // A full tap while paused seeks but leaves the player paused.
        touch(player, 0.2f, true)
        assertFalse(playing(player))
    }

    /** AudioPlayer: play before the recording is prepared, a recording the player cannot open, one whose file is gone; the player released with its screen. */
    @Test
    fun playerErrors() {
        addRecording("tone.wav", 1.0)
        // The provider row just added; its uri is the data source the shadow MediaPlayer is told
        // to fail on.
        val info = AudioFileUtils.queryAudioFiles(app)[0]
        // Setting this data source now throws IOException, so the inline load fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(info.uriStr), IOException())
        val broken = Robolectric.buildActivity(AudioPlayActivity::class.java, Intent().putExtra("audiobean", info)).setup().get()
        looper.idle()
        // The load failure shows a toast and leaves the encoding label empty.
        assertEquals("载入文件出错", ShadowToast.getTextOfLatestToast())
        assertEquals("", text(broken, R.id.record_encode))

        // From here on, load tasks are dropped, so the player never finishes preparing. This lasts
        // until the next test's setUp replaces the executor.
        ShadowPausedAsyncTask.overrideExecutor(Executor { })
        val screen = Robolectric.buildActivity(AudioPlayActivity::class.java, Intent().putExtra("audiobean", info)).setup()
        val early = screen.get()
        // Pressing play before loading shows the not-loaded toast and finishes the screen.
        click(early, R.id.iv_play_pause)
        assertEquals("音频未加载完毕", ShadowToast.getTextOfLatestToast())
        assertTrue(early.isFinishing)
        // The MediaPlayer is taken before destroy so its state can still be read after the
        // activity is gone.
        val player = ReflectionHelpers.getField<MediaPlayer>(ReflectionHelpers.getField(early, "playerPresenter"), "player")
        screen.destroy()
        // Destroying the screen releases its MediaPlayer, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)

        // The file is removed while its provider row and the intent stay unchanged. The
        // missing-file toast and finish follow even though load tasks are still dropped, so this
        // check does not depend on the load task running.
        File(info.path!!).delete()
        val gone = Robolectric.buildActivity(AudioPlayActivity::class.java, Intent().putExtra("audiobean", info)).setup().get()
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast())
        assertTrue(gone.isFinishing)
    }

    /** Job 8: renaming from the name; the same or a taken name refused; the list shows the new name. */
    @Test
    fun rename() {
        // Days 1 and 2 put tone.wav first in the newest-first list, so openPlayer's default row 0
        // opens it.
        addRecording("other.wav", 1.0, 1)
        addRecording("tone.wav", 1.0, 2)
        val folder = openFolder()
        val (player, intent) = openPlayer(folder)
        click(player, R.id.record_name)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Both the recording's own name and the other recording's name are refused with the same
        // toast. The toast log is reset each round so that a stale toast cannot pass the check.
        for (name in listOf("tone", "other")) {
            ShadowToast.reset()
            dialog.findViewById<EditText>(R.id.dlg_input).setText(name)
            dialog.findViewById<View>(R.id.save_btn).performClick()
            assertEquals("文件名相同", ShadowToast.getTextOfLatestToast())
        }
        // A free name is accepted: the dialog closes, the label shows the name without an
        // extension, and the file on disk is renamed with .wav kept.
        dialog.findViewById<EditText>(R.id.dlg_input).setText("memo")
        dialog.findViewById<View>(R.id.save_btn).performClick()
        looper.idle()
        assertFalse(dialog.isShowing)
        assertEquals("memo", text(player, R.id.record_name))
        assertEquals(setOf("memo.wav", "other.wav"), File(AudioFileUtils.getRecordDir()).list()!!.toSet())

        // Leaving the player reports RESULT_OK. Passing that result to the list makes it reload,
        // and waitFor polls until memo.wav appears because the reload is not immediate.
        click(player, R.id.btn_cancel)
        assertEquals(Activity.RESULT_OK, shadowOf(player).resultCode)
        shadowOf(folder).receiveResult(intent, Activity.RESULT_OK, null)
        assertEquals(listOf("memo.wav", "other.wav"), waitFor { rows(folder).map { it.substringBefore("|") }.takeIf { "memo.wav" in it } })
    }

    /** Job 9: share hands the recording's uri to a chooser; delete, once granted, removes it and refreshes the list. */
    @Test
    fun shareAndDelete() {
        // keep.wav is older, so row 0 is tone.wav.
        addRecording("keep.wav", 1.0, 1)
        addRecording("tone.wav", 1.0, 2)
        val folder = openFolder()
        val (player, intent) = openPlayer(folder)
        click(player, R.id.iv_share)
        // Share goes through a chooser that wraps ACTION_SEND_MULTIPLE, whose stream list holds
        // only this recording's uri.
        val chooser = shadowOf(player).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uri = (intent.getSerializableExtra("audiobean") as AudioInfo).uriStr
        assertEquals(listOf(Uri.parse(uri)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))

        click(player, R.id.iv_delete)
        // Delete asks through an IntentSender request; the test answers it with RESULT_OK as the
        // user would.
        val request = shadowOf(player).lastIntentSenderRequest
        shadowOf(player).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        assertTrue(player.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(player).resultCode)
        // Granting removes the file at once and finishes the player with RESULT_OK. The list drops
        // to one row only after that result reaches it.
        assertEquals(listOf("keep.wav"), File(AudioFileUtils.getRecordDir()).list()!!.toList())
        shadowOf(folder).receiveResult(intent, Activity.RESULT_OK, null)
        assertEquals(listOf("keep.wav"), waitFor { rows(folder).map { it.substringBefore("|") }.takeIf { it.size == 1 } })
    }
}
