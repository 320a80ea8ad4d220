/*
 * Runs MainActivity's record, pause, stop and save flow against the real RecordManager on a
 * shadowed AudioRecord, then reads the WAV files it writes under external storage's
 * Music/AudioRecord. Audio is read on its own thread in real time, so waitFor polls the wall
 * clock, while the timer follows the looper's clock through idleFor. Other tests cover the rate
 * picked in SettingActivity, permission prompts, Back, recorder errors, a busy microphone and the
 * service destroyed mid-recording. tearDown stops any recording and uninstalls Host so nothing
 * carries into the next test.
 */
package com.cytedex.voicerecorder.activity

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioRecord
import android.os.Environment
import android.os.Looper
import android.os.Parcel
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.audio.DialogUtils
import com.cytedex.voicerecorder.R
import com.cytedex.voicerecorder.uiview.VoiceLineView
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import recorder.RecordManager
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class MainRecordTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use fetches the main looper's shadow again.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val all = arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO)

    @Before
    fun setUp() = Host.install(app)

    @After
    fun tearDown() {
        RecordManager.stopRecording()
        Host.uninstall()
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        // The deadline is 20 s of real time. check throws with the message naming what was
        // awaited.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            // Idling each round runs the UI updates the recording thread has posted.
            looper.idle()
        }
    }

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { looper.idle() }

    /**
     * Idles after the click so posted work has run before the caller asserts.
     */
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick().also { looper.idle() }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The drawable resource the record button's background was created from; btn_record and
     * btn_pause show the two states.
     */
    private fun MainActivity.recordIcon() = shadowOf(findViewById<View>(R.id.btn_record).background).createdFromResId

    /** Record click, the rationale agreed, and the system prompt answered granting [granted]. */
    private fun askAndAnswer(main: MainActivity, vararg granted: String) {
        main.click(R.id.btn_record)
        val rationale = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(rationale.isShowing)
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(rationale.isShowing)
        val request = shadowOf(main).lastRequestedPermission
        // The test expects request code 32.
        assertEquals(32, request.requestCode)
        shadowOf(app).grantPermissions(*granted)
        val perms = request.requestedPermissions
        // Robolectric does not answer the permission request itself. grantPermissions makes
        // permission checks agree, and the results are passed back here: 0 (granted) for each
        // permission in granted, -1 (denied) for the rest.
        main.onRequestPermissionsResult(request.requestCode, perms, IntArray(perms.size) { if (perms[it] in granted) 0 else -1 })
        looper.idle()
    }

    /**
     * The save dialog is taken to be the latest showing dialog that holds the dlg_input field.
     */
    private fun saveDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<EditText>(R.id.dlg_input) != null }

    /** Records for about [millis] ms of real time, stops, and returns the save dialog and the recording's name. */
    private fun record(main: MainActivity, millis: Long, during: () -> Unit = {}): Pair<Dialog, String> {
        val name = main.text(R.id.dataText)
        main.click(R.id.btn_record)
        assertTrue(RecordManager.isRecording())
        during()
        // during has already run, so the wait of millis starts only after it.
        val end = System.currentTimeMillis() + millis
        waitFor("recording") { System.currentTimeMillis() >= end }
        main.click(R.id.btn_stop)
        waitFor("save dialog") { saveDialog() != null }
        // A finished header's tag must already be in the file under its original name.
        assertEquals(0x46464952, header(wav(name))[0])
        return saveDialog()!! to name
    }

    private fun wav(name: String) = File(Environment.getExternalStorageDirectory(), "Music/AudioRecord/$name.wav")

    /** The header's "RIFF" tag, sample rate and data length. */
    private fun header(file: File): IntArray {
        // A file shorter than the 44-byte header gives zeros, so a wait on the tag keeps polling
        // instead of throwing.
        if (file.length() < 44) return IntArray(3)
        val b = ByteArray(44).also { RandomAccessFile(file, "r").use { f -> f.readFully(it) } }
        val h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        // Little-endian ints at offsets 0, 24 and 40 are the tag, the sample rate and the data
        // length of the standard 44-byte WAV header.
        return intArrayOf(h.getInt(0), h.getInt(24), h.getInt(40))
    }

    private fun assertWav(file: File, rate: Int) {
        val h = header(file)
        assertEquals(rate, h[1])
        // The data length must match the bytes that follow the header.
        assertEquals(file.length() - 44, h[2].toLong())
        // This needs more data bytes than the rate, which is more than half a second at 2 bytes
        // per sample. For example, 1.2 s at 8000 Hz gives about 19200 bytes.
        assertTrue(h[2] > rate)
    }

    private fun Dialog.enter(text: String) {
        findViewById<EditText>(R.id.dlg_input).setText(text)
        findViewById<View>(R.id.save_btn).performClick()
        looper.idle()
    }

    /** Job 2: permission prompt, record, timer and volume line, pause/resume, stop, and the save dialog's rename rules. */
    @Test
    fun recordsPausesAndSavesUnderANewName() {
        val main = launch()
        assertEquals(R.drawable.btn_record, main.recordIcon())
        askAndAnswer(main, *all)
        val (dialog, name) = record(main, 1000) {
            assertEquals(R.drawable.btn_pause, main.recordIcon())
            // The first tick comes in real time. One second of looper time then moves the timer to
            // 00:02, so the timer runs on the looper clock.
            waitFor("first tick") { main.text(R.id.voiceTime) == "00:01" }
            looper.idleFor(Duration.ofSeconds(1))
            assertEquals("00:02", main.text(R.id.voiceTime))
            // The private targetHeight rises above 1 only once volume readings reach the line.
            waitFor("volume") { ReflectionHelpers.getField<Float>(main.findViewById<VoiceLineView>(R.id.voiceLine), "targetHeight") > 1f }
            // While recording, the record button pauses: RecordManager stays active but stops
            // recording, and 5 s of looper time leave the timer at 00:02.
            main.click(R.id.btn_record)
            assertTrue(RecordManager.isActive() && !RecordManager.isRecording())
            looper.idleFor(Duration.ofSeconds(5))
            assertEquals("00:02", main.text(R.id.voiceTime))
            main.click(R.id.btn_record)
            looper.idleFor(Duration.ofSeconds(1))
            assertEquals("00:04", main.text(R.id.voiceTime))
            assertTrue(RecordManager.isRecording())
        }
        // Stopping resets the timer and the icon, and the dialog is prefilled with the name that
        // was shown in dataText.
        assertEquals("00:00", main.text(R.id.voiceTime))
        assertEquals(R.drawable.btn_record, main.recordIcon())
        assertEquals(name, dialog.findViewById<EditText>(R.id.dlg_input).text.toString())

        // A name of spaces only is refused with the input tip.
        dialog.enter("   ")
        assertEquals(app.getString(R.string.str_input_tip), ShadowToast.getTextOfLatestToast())
        // An existing empty taken.wav blocks that name. The dialog stays open, the recording keeps
        // its name, and the existing file is not overwritten.
        assertTrue(wav("taken").createNewFile())
        dialog.enter("taken")
        assertEquals(app.getString(R.string.file_name_has_exists), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing && wav(name).exists() && wav("taken").length() == 0L)
        dialog.enter("memo")
        assertFalse(dialog.isShowing)
        // Saving under a free name renames the file, and with no rate picked, the header states
        // 44100.
        assertFalse(wav(name).exists())
        assertWav(wav("memo"), 44100)
        assertEquals(app.getString(R.string.saved_to_dcim), ShadowToast.getTextOfLatestToast())

        main.click(R.id.btn_folder)
        val day = SimpleDateFormat("yyyy年MM月dd日").format(wav("memo").lastModified())
        // The length shown is data bytes divided by 44100 × 2 bytes per second. For example,
        // 441000 bytes gives "00:00:05".
        val length = "00:00:%02d".format(header(wav("memo"))[2] / (44100 * 2))
        assertEquals(listOf("memo.wav|$day    $length"), rows(openFolder(shadowOf(main).nextStartedActivity)))
    }

    /** Job 3: the rate picked in SettingActivity is the rate the next recording's header states. */
    @Test
    fun nextRecordingUsesTheRatePickedInSettings() {
        // Permissions are granted up front, so the record button starts recording without a
        // rationale dialog.
        shadowOf(app).grantPermissions(*all)
        val main = launch()
        for ((row, rate) in listOf(R.id.setting_mode_low to 8000, R.id.setting_mode_mid to 22050, R.id.setting_mode_high to 44100)) {
            main.click(R.id.btn_setting)
            val started = shadowOf(main).nextStartedActivityForResult
            val settings = Robolectric.buildActivity(SettingActivity::class.java, started.intent).setup().get()
            settings.findViewById<View>(row).performClick()
            settings.findViewById<View>(R.id.setting_ok_btn).performClick()
            // Robolectric does not deliver results between activities, so SettingActivity's result
            // code is passed back to MainActivity by hand.
            shadowOf(main).receiveResult(started.intent, shadowOf(settings).resultCode, null)
            val (dialog, name) = record(main, 1200)
            // Saving with the prefilled name keeps the file under that name.
            dialog.findViewById<View>(R.id.save_btn).performClick()
            assertFalse(dialog.isShowing)
            assertWav(wav(name), rate)
        }
    }

    /**
     * MainActivity's rules: asked again after a partial grant, which does not enable recording;
     * Back during a session moves the task back; a failing AudioRecord reports its error and
     * offers no save; the input dialog is refused on spaces (above) and the confirm dialog is
     * not cancelable.
     */
    @Test
    fun permissionsBackAndRecorderError() {
        val fail = AtomicBoolean(false)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read sleeps 20 ms to pace the recording thread. It fills the whole buffer until
            // fail is set, then returns the read error.
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                return if (fail.get()) AudioRecord.ERROR_INVALID_OPERATION else size
            }
        })
        val main = launch()
        askAndAnswer(main, RECORD_AUDIO, READ_EXTERNAL_STORAGE)
        // With WRITE_EXTERNAL_STORAGE left out, the partial grant gives the denial toast and
        // recording does not start.
        assertEquals("没有授予权限", ShadowToast.getTextOfLatestToast())
        val first = ShadowAlertDialog.getLatestAlertDialog()
        askAndAnswer(main, *all)
        // The second request shows a new rationale dialog.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog())
        // A full grant only reports success; it does not start recording.
        assertFalse(RecordManager.isActive())
        assertEquals("授予权限成功", ShadowToast.getTextOfLatestToast())

        main.click(R.id.btn_record)
        assertTrue(RecordManager.isRecording())
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Back during a session moves the task back rather than finishing the activity.
        assertTrue(shadowOf(main).isTaskMovedToBack)
        assertFalse(main.isFinishing)

        fail.set(true)
        // Once reads fail, the error toast appears and RecordManager goes inactive.
        waitFor("error") { ShadowToast.getTextOfLatestToast() == "录音出现错误或无录音权限" && !RecordManager.isActive() }
        looper.idle()
        // A failed recording offers no save dialog.
        assertEquals(null, saveDialog())

        DialogUtils.showConfirmDialog(main, "m", "ok", "no", object : DialogUtils.ConfirmListener {
            override fun onConfirm() {}
            override fun onCancel() {}
        })
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.onBackPressed()
        // Back leaves the confirm dialog showing, and touching outside cannot cancel it.
        assertTrue(confirm.isShowing)
        assertFalse(shadowOf(confirm).isCancelableOnTouchOutside)

        // A volume line made in code draws its waves.
        VoiceLineView(app).apply { layout(0, 0, 100, 50); startAnimation() }.draw(Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)))
    }

    /** A microphone that will not open (busy, or refused): the record button starts nothing. */
    @Test
    @Config(shadows = [BusyMicrophone::class])
    fun busyMicrophoneStartsNothing() {
        shadowOf(app).grantPermissions(*all)
        val main = launch()
        main.click(R.id.btn_record)
        // With the microphone failing to open, nothing becomes active and the icon stays on
        // btn_record.
        assertFalse(RecordManager.isActive())
        assertEquals(R.drawable.btn_record, main.recordIcon())
    }

    /** RecordService destroyed during a recording, as when the app is closed: the recording stops and its file is finished. */
    @Test
    fun serviceDestroyedDuringARecordingFinishesItsFile() {
        shadowOf(app).grantPermissions(*all)
        val main = launch()
        val name = main.text(R.id.dataText)
        main.click(R.id.btn_record)
        waitFor("first tick") { main.text(R.id.voiceTime) == "00:01" }
        // Destroying the service mid-recording must still leave a finished header in the file
        // under the recording's name.
        Host.service!!.destroy()
        waitFor("finished file") { header(wav(name))[0] == 0x46464952 }
    }
}

/** An AudioRecord whose native setup fails, as on a device whose microphone is busy or refused. */
@Implements(AudioRecord::class)
class BusyMicrophone {
    /**
     * Robolectric calls this in place of AudioRecord's native setup when the test uses this
     * shadow, so the parameter list must match the platform method's. Its -1 result is the setup
     * failure that the class comment describes.
     */
    @Implementation
    protected fun native_setup(record: Any?, attributes: Any?, sampleRate: IntArray?, channelMask: Int, channelIndexMask: Int, format: Int,
                               bufferSize: Int, session: IntArray?, attribution: Parcel?, nativeRecord: Long, historyMs: Int, flags: Int): Int = -1
}
