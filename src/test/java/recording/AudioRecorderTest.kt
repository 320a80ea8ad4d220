package recording

import android.media.AudioFormat
import android.media.MediaRecorder
import android.os.Looper
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class AudioRecorderTest {

    /**
     * Lazy, so the recorder is built only when a test first uses it, which is after setUp has run
     * Host.install.
     */
    private val recorder by lazy { AudioRecorder() }

    @Before
    fun setUp() = Host.install(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        // Also covers a test that failed before its own stop; if a test never used the recorder,
        // this line builds it just to stop it.
        recorder.stop()
        Host.uninstall()
    }

    /** The timer rolls 00:59 to 01:00 and goes past 99 minutes; reads are whole frames; silence gives no volume; the file is whole when the end is reported. */
    @Test
    fun timerBufferAndSilence() {
        // The source may be called off the test thread, so the list is synchronized for the
        // polling loop below.
        val reads = Collections.synchronizedList(ArrayList<Int>())
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                reads += size
                // Each read takes about 20 ms and reports the full size without writing into data.
                Thread.sleep(20)
                return size
            }
        })
        val times = ArrayList<String>()
        val volumes = ArrayList<Int>()
        var finished = false
        recorder.setListener(object : RecordListener {
            override fun onTimeChanged(time: String) { times += time }
            override fun onVolumeChanged(volume: Int) { volumes += volume }
            override fun onRecordFinished() { finished = true }
            // An error is pushed into volumes as -1, so the final empty-volumes check also fails
            // on any error.
            override fun onError(error: String?) { volumes += -1 }
        })
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "t.wav")
        recorder.prepare(FileOutputStream(file), file.path,
            AudioDetails.Simple(MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 44100))
        recorder.start()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20_000
        // Waits up to 20 s of real time for at least five reads and a first tick, idling the main
        // looper so that listener calls queued there are delivered.
        while (reads.size < 5 || times.isEmpty()) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(20)
            looper.idle()
        }
        // Advances the main looper's clock by 5999 s, one tick per second. Index i holds i+1
        // seconds: index 59 is 60 s, shown as 01:00, and index 5999 is 6000 s, shown as 100:00, so
        // minutes are not capped at two digits.
        looper.idleFor(Duration.ofSeconds(5999))
        assertEquals(listOf("00:01", "00:59", "01:00", "99:59", "100:00"), listOf(0, 58, 59, 5998, 5999).map { times[it] })
        // The minimum 22050 bytes (11025 samples) rounded up to 69 frames of 160 samples.
        assertEquals(setOf(22080), reads.toSet())
        // The clock is now past 5999 s; the loop below idles the main looper until
        // onRecordFinished arrives, within the same 20 s limit.
        recorder.stop()
        while (!finished) {
            check(System.currentTimeMillis() < end)
            looper.idle()
        }
        // 6000 ticks, covering 1 s through 6000 s, so stopping added no extra tick.
        assertEquals(6000, times.size)
        // The file is complete, header included, once the end is reported.
        assertEquals("RIFF", file.readBytes().copyOf(4).toString(Charsets.US_ASCII))
        // The silent source produced no volume callback, and no error came through onError.
        assertEquals(emptyList<Int>(), volumes)
    }

    /** A read that throws ends the recording with its error; the file is still finished and the end reported. */
    @Test
    fun readErrorStillFinishesTheFile() {
        // Every read throws, so the recorder's first read fails.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int = throw IllegalStateException()
        })
        val errors = Collections.synchronizedList(ArrayList<String?>())
        var finished = false
        recorder.setListener(object : RecordListener {
            override fun onTimeChanged(time: String) {}
            override fun onVolumeChanged(volume: Int) {}
            override fun onRecordFinished() { finished = true }
            override fun onError(error: String?) { errors += error }
        })
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "e.wav")
        recorder.prepare(FileOutputStream(file), file.path,
            AudioDetails.Simple(MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 8000))
        recorder.start()
        // The main looper waits for the header, since the end it runs waits for the writer.
        val end = System.currentTimeMillis() + 10_000
        // 44 bytes is a full WAV header; the test thread polls the file length for up to 10 s
        // without idling the looper.
        while (file.length() < 44) {
            check(System.currentTimeMillis() < end) { "the writer never finished" }
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one error: the recorder's fixed error string, delivered unchanged by the single
        // idle above, along with the end.
        assertEquals(listOf("录音线程出错"), errors)
        assertTrue(finished)
    }
}
