/*
 * Checks the one-off move of recordings from the old DCIM/AudioRecord folder into
 * Music/AudioRecord. Each launch of MainActivity, with storage and recording permissions granted,
 * enqueues unique work. launchAndMove polls that work until a run finishes, skipping ids already
 * seen so that every call waits for a fresh run. The test runs the move three times: with no old
 * folder, with an empty one, and with three files, one of which clashes by name.
 */
package com.cytedex.voicerecorder.service

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.os.Environment
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.audio.AudioFileUtils
import com.cytedex.voicerecorder.activity.MainActivity
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MoveWorkerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Ids of runs already reported, so later calls ignore their finished entries.
     */
    private val seen = HashSet<UUID>()

    @Before
    fun setUp() = Host.install(app)

    @After
    fun tearDown() = Host.uninstall()

    /** MainActivity, storage permission held, enqueues the move; waits for that run's end state. */
    private fun launchAndMove(): WorkInfo.State {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val looper = shadowOf(Looper.getMainLooper())
        // Allows up to 30 s of wall time and polls every 20 ms; idling the looper lets
        // WorkManager's main-thread steps go on.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            looper.idle()
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("move_old_recordings").get()
                .firstOrNull { it.id !in seen && it.state.isFinished }
            // Takes the first finished run not seen before and records its id.
            if (info != null) return info.state.also { seen += info.id }
            check(System.currentTimeMillis() < end) { "the move did not finish" }
            Thread.sleep(20)
        }
    }

    /** Job 13: old recordings move from DCIM/AudioRecord into Music/AudioRecord and are scanned into the list, a taken name left behind; a missing or empty folder fails. */
    @Test
    fun movesOldRecordingsAndFailsWithoutAny() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO)
        val root = Environment.getExternalStorageDirectory()
        val old = File(root, "DCIM/AudioRecord")
        // With no old folder at all, the run fails.
        assertEquals(WorkInfo.State.FAILED, launchAndMove())
        old.mkdirs()
        // When the folder exists but is empty, the run still fails.
        assertEquals(WorkInfo.State.FAILED, launchAndMove())
        File(old, "a.wav").writeText("a")
        File(old, "b.wav").writeText("bb")
        File(old, "c.wav").writeText("ccc")
        // A name already taken in the record folder stays where it is, whenever it is listed; the rest still move.
        File(root, "Music/AudioRecord/a.wav").apply { parentFile!!.mkdirs() }.writeText("kept")
        assertEquals(WorkInfo.State.SUCCEEDED, launchAndMove())
        val moved = listOf("b.wav", "c.wav").map { File(root, "Music/AudioRecord/$it") }
        // b and c arrive with their contents intact and are gone from the old folder.
        assertEquals(listOf("bb", "ccc"), moved.map { it.readText() })
        // a.wav clashes with an existing file, so both copies keep their contents.
        assertEquals(listOf("kept", "a"), listOf(File(root, "Music/AudioRecord/a.wav"), File(old, "a.wav")).map { it.readText() })
        assertFalse(File(old, "b.wav").exists() || File(old, "c.wav").exists())
        // The moved files are scanned into the provider, so the list query returns exactly those
        // two; the a.wav that was already in the record folder is not listed.
        assertEquals(moved.map { it.path }.toSet(), AudioFileUtils.queryAudioFiles(app).map { it.path }.toSet())
    }
}
