// Stand-in for the device's microphone, for runs and tests only: under Robolectric an AudioRecord
// reads from ShadowAudioRecord's source, and this one gives a steady tone at the record's sample
// rate, no faster than real time, so a recording's length follows the clock.
package host

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.sin

object Microphone {

    const val FREQUENCY = 440.0
    const val AMPLITUDE = 8000.0

    /** One source per AudioRecord, so each keeps its own phase and pace. */
    private val sources = WeakHashMap<AudioRecord, ToneSource>()

    fun install() {
        ShadowAudioRecord.setSourceProvider { record ->
            synchronized(sources) { sources.getOrPut(record) { ToneSource(record.sampleRate) } }
        }
    }

    fun uninstall() {
        ShadowAudioRecord.clearSource()
        synchronized(sources) { sources.clear() }
    }

    class ToneSource(private val sampleRate: Int) : ShadowAudioRecord.AudioRecordSource {
        private var sample = 0L
        /** System.nanoTime by which the samples handed out so far would have been captured. */
        private var due: Long? = null

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInShorts) {
                audioData[offsetInShorts + i] = (AMPLITUDE * sin(2 * PI * FREQUENCY * sample++ / sampleRate)).toInt().toShort()
            }
            val span = sizeInShorts * 1_000_000_000L / sampleRate
            val now = System.nanoTime()
            // The first read, or one after a gap in reading (a pause), starts over from now.
            val last = due
            val next = if (last == null || now - last > span) now + span else last + span
            due = next
            val wait = next - now
            // isBlocking is ignored, so a READ_NON_BLOCKING read still sleeps until its samples
            // are due, unlike a real AudioRecord, which returns at once with what it has.
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            }
            return sizeInShorts
        }
    }
}
