// Stand-in for Android's media decoder, for runs and tests only: under Robolectric a MediaPlayer
// knows a source's duration only when told, so this reads it from the recording's WAV header.
package host

import android.content.Context
import android.net.Uri
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object MediaDecoder {

    /**
     * Answers each MediaPlayer.setDataSource with the source's duration; a source that is not a
     * WAV gets no media info, so setDataSource throws as on a device that cannot decode it.
     */
    fun install(context: Context) {
        ShadowMediaPlayer.setMediaInfoProvider { source -> mediaInfo(context, source) }
    }

    private fun mediaInfo(context: Context, source: DataSource): MediaInfo? {
        // DataSource keeps the path or uri string it was made from.
        val name: String = ReflectionHelpers.getField(source, "dataSource")
        val input: InputStream = (try {
            if (name.startsWith("content:")) context.contentResolver.openInputStream(Uri.parse(name))
            else FileInputStream(name)
        } catch (e: Exception) {
            null
        }) ?: return null
        // Unlike a device decoder, only a source that starts with a 44-byte WAV header, with its
        // data chunk right after, gets a duration; any other format counts as undecodable.
        val duration = input.use { wavDurationMs(it) } ?: return null
        return MediaInfo(duration.toInt(), 0)
    }
}

/**
 * The length in ms of the 16-bit PCM data a 44-byte WAV header announces: data bytes * 1000 /
 * (rate * channels * bytes per sample). Null when the stream does not start with such a header.
 */
fun wavDurationMs(input: InputStream): Long? {
    val header = ByteArray(44)
    try {
        DataInputStream(input).readFully(header)
    } catch (e: Exception) {
        return null
    }
    val text = String(header, Charsets.US_ASCII)
    if (text.substring(0, 4) != "RIFF" || text.substring(8, 12) != "WAVE" || text.substring(36, 40) != "data") {
        return null
    }
    val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
    val channels = b.getShort(22).toLong()
    val rate = b.getInt(24).toLong()
    val bytesPerSample = b.getShort(34) / 8
    val dataBytes = b.getInt(40).toLong() and 0xffffffffL
    val bytesPerSecond = rate * channels * bytesPerSample
    return if (bytesPerSecond > 0) dataBytes * 1000 / bytesPerSecond else null
}
