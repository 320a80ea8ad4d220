/*
 * Holds the shared helpers that the activity tests build on, together with the tests of the
 * recordings list and the audio file utilities. addRecording stores a recording the way the app
 * does: a provider row, then a WAV of a tone, with an optional modification day and folder.
 * openFolder, rows and waitFor open the list and read it back once background work has finished.
 * The list tests enter edit mode, select rows, and go through deleteSelected, which grants the
 * write request when one is made and returns the delete pass's toast. audioFileRules checks the
 * file utilities directly against the provider and the record folder.
 */
package com.cytedex.voicerecorder.activity

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaRecorder
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioFileUtils
import com.cytedex.voicerecorder.R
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
import org.robolectric.shadows.ShadowToast
import recording.AudioDetails
import recording.WavHeader
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.sin

/** A recording stored as the app stores one: its provider row, then a WAV of a tone at 8 kHz. */
internal fun addRecording(name: String, seconds: Double, day: Int? = null, folder: String? = null): Uri {
    val app = RuntimeEnvironment.getApplication()
    // Rows in the default folder come from insertAudio. A given folder is inserted by hand with a
    // relative path, so tests can place rows where queryAudioFiles may or may not keep them.
    val uri = if (folder == null) AudioFileUtils.insertAudio(app, name)!! else app.contentResolver.insert(
        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
        ContentValues().apply {
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav")
        })!!
    // Each 16-bit mono sample takes 2 bytes, so 1.5 s is 12000 samples and 24000 bytes; toInt()
    // drops any fraction of a sample.
    val samples = ByteBuffer.allocate((seconds * 8000).toInt() * 2).order(ByteOrder.LITTLE_ENDIAN)
    // position() counts bytes and grows by 2 per sample, so the phase steps 0.4 rad per sample,
    // about 509 Hz at 8 kHz. An amplitude of 12000 stays inside the Short range.
    while (samples.hasRemaining()) samples.putShort((sin(samples.position() * 0.2) * 12000).toInt().toShort())
    val details = AudioDetails.Simple(MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 8000)
    app.contentResolver.openOutputStream(uri)!!.use {
        // The header is given 44 plus the data bytes (24044 for 1.5 s), and the samples follow it.
        it.write(WavHeader(details, 44L + samples.capacity()).toBytes())
        it.write(samples.array())
    }
    // day sets DATE_MODIFIED to noon of that day in the local zone, which orders the list rows and
    // gives them their dates.
    if (day != null) app.contentResolver.update(uri, ContentValues().apply {
        put(MediaStore.MediaColumns.DATE_MODIFIED, LocalDate.of(2024, 3, day).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond())
    }, null, null)
    return uri
}

/** Runs the main looper, letting background threads work, until what() gives an answer. */
internal fun <T> waitFor(what: () -> T?): T {
    // Fails after at most 1000 rounds with 10 ms sleeps, about 10 s. The sleep lets worker threads
    // make progress between idles.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        // A null answer means not ready yet, so callers return null until their condition holds,
        // as the takeIf calls do.
        what()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** FolderActivity started with intent, once its list is bound. */
internal fun openFolder(intent: Intent? = null): FolderActivity {
    val folder = Robolectric.buildActivity(FolderActivity::class.java, intent).setup().get()
    // Waits until the RecyclerView has an adapter, so rows() and the row clicks can index it.
    waitFor { folder.findViewById<RecyclerView>(R.id.rvAudios).adapter }
    return folder
}

/** Each row as shown: "name|date    length", checkbox state when shown. */
internal fun rows(folder: Activity): List<String> {
    val list = folder.findViewById<RecyclerView>(R.id.rvAudios)
    // Idles first so the rows are bound. The !! throws if a row has no bound holder, so the listed
    // rows must fit on the screen.
    shadowOf(Looper.getMainLooper()).idle()
    return (0 until list.adapter!!.itemCount).map {
        val row = list.findViewHolderForAdapterPosition(it)!!.itemView
        val box = row.findViewById<CheckBox>(R.id.checkbox)
        // The date text holds the date, spaces and the length. A trailing |true or |false appears
        // only while the checkbox is visible, that is, in edit mode.
        row.findViewById<TextView>(R.id.audio_item_name).text.toString() + "|" +
            row.findViewById<TextView>(R.id.audio_item_date).text +
            (if (box.visibility == View.VISIBLE) "|" + box.isChecked else "")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class RecordingsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.install(app)

    @After
    fun tearDown() = Host.uninstall()

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun clickRow(folder: Activity, position: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        folder.findViewById<RecyclerView>(R.id.rvAudios).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Taps delete, grants the write request as the user, and waits for the delete pass's toast. */
    private fun deleteSelected(folder: Activity): String {
        // Counting toasts first keeps an earlier toast from being taken for this pass's toast.
        val before = ShadowToast.shownToastCount()
        // The request present before the click. A new request after the click means the delete
        // asked for write access.
        val asked = shadowOf(folder).lastIntentSenderRequest
        click(folder, R.id.ok_btn)
        val request = shadowOf(folder).lastIntentSenderRequest
        // An identity check, so only a request made by this click is granted, with RESULT_OK. With
        // nothing selected no request is made, and none is answered.
        if (request !== asked) shadowOf(folder).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        return waitFor { if (ShadowToast.shownToastCount() > before) ShadowToast.getTextOfLatestToast() else null }
    }

    /** Job 6: the folder button opens the list newest first; edit, select one and all, delete granted. */
    @Test
    fun listSelectAndDelete() {
        // Days 10, 30 and 20 give the newest-first order new, mid, old, whatever order the
        // recordings were added in.
        addRecording("old.wav", 1.5, 10)
        addRecording("new.wav", 0.4, 30)
        addRecording("mid.wav", 2.0, 20)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main, R.id.btn_folder)
        val folder = openFolder(shadowOf(main).nextStartedActivity)
        // Lengths are floored with a one-second minimum: 0.4 s and 1.5 s both show 00:00:01, and
        // 2.0 s shows 00:00:02.
        assertEquals(listOf("new.wav|2024年03月30日    00:00:01", "mid.wav|2024年03月20日    00:00:02",
            "old.wav|2024年03月10日    00:00:01"), rows(folder))

        click(folder, R.id.tv_edit)
        assertEquals(View.VISIBLE, folder.findViewById<View>(R.id.total_select_layout).visibility)
        assertEquals(View.VISIBLE, folder.findViewById<View>(R.id.delete_layout).visibility)
        // Row 1 is mid.wav, and only its box is checked.
        clickRow(folder, 1)
        assertEquals(listOf(false, true, false), rows(folder).map { it.endsWith("true") })
        click(folder, R.id.tv_select_all)
        assertEquals(listOf(true, true, true), rows(folder).map { it.endsWith("true") })
        // Unchecking mid.wav after select all clears the select-all box and leaves new and old
        // selected.
        clickRow(folder, 1)
        assertFalse(folder.findViewById<CheckBox>(R.id.tv_select_all).isChecked)

        // The two selected recordings are deleted. Afterwards the list, edit mode and the record
        // folder all show only mid.wav.
        assertEquals("2个录音已删除", deleteSelected(folder))
        assertEquals(listOf("mid.wav|2024年03月20日    00:00:02"), rows(folder))
        assertEquals(View.GONE, folder.findViewById<View>(R.id.delete_layout).visibility)
        assertEquals("编辑", folder.findViewById<TextView>(R.id.tv_edit).text)
        assertEquals(listOf("mid.wav"), File(AudioFileUtils.getRecordDir()).list()!!.toList())
    }

    /** FolderActivity.deleteSelectedFiles: adjacent rows, a file that will not go, nothing selected. */
    @Test
    fun deleteSelectedRules() {
        // Days 1 to 4 give the list order d, c, b, a, so rows 1 to 3 are c, b and a.
        val uris = listOf("a", "b", "c", "d").mapIndexed { day, name -> addRecording("$name.wav", 1.0, day + 1) }
        // a.wav's item points at a descriptor the test holds open, in a folder named AudioRecord
        // that links to /proc/self/fd: the file is there, and no user, root included, may unlink it.
        val real = File(AudioFileUtils.getRecordDir(), "a.wav")
        val held = RandomAccessFile(real, "r")
        val stuck = File(Environment.getExternalStorageDirectory(), "Stuck/AudioRecord")
        try {
            // The /proc/self/fd entry for the open file, found by matching canonical paths.
            val fd = File("/proc/self/fd").listFiles()!!.first { it.canonicalPath == real.canonicalPath }
            stuck.parentFile!!.mkdirs()
            Files.createSymbolicLink(stuck.toPath(), Paths.get("/proc/self/fd"))
            // Points a.wav's provider row at that descriptor through the AudioRecord-named link.
            app.contentResolver.update(uris[0], ContentValues().apply { put(MediaStore.MediaColumns.DATA, "$stuck/${fd.name}") }, null, null)
            val folder = openFolder()
            click(folder, R.id.tv_edit)
            (1..3).forEach { clickRow(folder, it) }
            // c and b are deleted and a fails, so the toast reports both counts and a stays in the
            // list after d.
            assertEquals("2个录音已删除  1个录音删除失败", deleteSelected(folder))
            assertEquals(listOf("d.wav", "a.wav"), rows(folder).map { it.substringBefore("|") })

            click(folder, R.id.tv_edit)
            // Row 1 is now a.wav. Selected alone, it fails again, and only the failure count is
            // shown.
            clickRow(folder, 1)
            assertEquals("1个录音删除失败", deleteSelected(folder))

            click(folder, R.id.tv_edit)
            // Edit with nothing selected shows the prompt toast, leaves the list unchanged and
            // leaves edit mode.
            assertEquals("请选择要删除的录音", deleteSelected(folder))
            assertEquals(listOf("d.wav", "a.wav"), rows(folder).map { it.substringBefore("|") })
            assertEquals(View.GONE, folder.findViewById<View>(R.id.delete_layout).visibility)
        } finally {
            // Runs even when an assertion fails, so the link and the open descriptor do not
            // outlive the test.
            stuck.delete()
            held.close()
        }
    }

    /** AudioFileUtils: which rows queryAudioFiles keeps, formatDuration's floor, insertAudio's MIME type, renameFile. */
    @Test
    fun audioFileRules() {
        addRecording("kept.wav", 1.0)
        addRecording("elsewhere.wav", 1.0, folder = "Download/AudioRecord")
        addRecording("nested.wav", 1.0, folder = "Music/AudioRecord/sub")
        addRecording("other.wav", 1.0, folder = "Music/Other")
        AudioFileUtils.insertAudio(app, "empty.wav")
        addRecording("dir.wav", 1.0)
        File(AudioFileUtils.getRecordDir(), "dir.wav").run { delete(); mkdirs(); File(this, "x").writeText("x") }
        // Only kept.wav and elsewhere.wav stay, so an AudioRecord folder under Music or Download
        // counts. A subfolder of it does not, and neither does another folder, a row whose file
        // was never written (empty.wav), or one whose path is a directory (dir.wav).
        assertEquals(setOf("kept.wav", "elsewhere.wav"), AudioFileUtils.queryAudioFiles(app).map { it.name }.toSet())

        // 0 and 999 ms both show one second, 59999 ms floors to 59 s, and 3661000 ms is 1 h 1 min
        // 1 s.
        assertEquals(listOf("00:00:01", "00:00:01", "00:00:59", "00:01:00", "01:01:01"),
            listOf(0L, 999L, 59_999L, 60_000L, 3_661_000L).map { AudioFileUtils.formatDuration(it) })

        // The MIME type is audio/ plus the text after the last dot, or the whole name when there
        // is no dot.
        assertEquals("audio/mp3", app.contentResolver.getType(AudioFileUtils.insertAudio(app, "a.b.mp3")!!))
        assertEquals("audio/noext", app.contentResolver.getType(AudioFileUtils.insertAudio(app, "noext")!!))

        val target = File(AudioFileUtils.getRecordDir(), "to.wav")
        // Renaming a missing source returns false, creates no target and leaves other files alone.
        assertFalse(AudioFileUtils.renameFile(app, AudioFileUtils.getRecordDir() + "missing.wav", target.path))
        assertFalse(target.exists())
        assertTrue(File(AudioFileUtils.getRecordDir(), "kept.wav").exists())
    }
}
