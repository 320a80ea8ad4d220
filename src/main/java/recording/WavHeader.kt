/*
 * Fills a 44-byte little-endian buffer field by field, taking the channel count and rate from
 * config and the two chunk sizes from fileLength.
 */
package recording

import android.media.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The 44-byte PCM WAV header (RIFF, fmt and data chunks) for a 16-bit recording made with config,
 * whose whole file, header included, is fileLength bytes.
 */
class WavHeader(private val config: AudioDetails?, private val fileLength: Long) {

    fun toBytes(): ByteArray {
        // config must not be null; a stereo config gives 2 channels, anything else 1.
        val channels = if (config!!.channelConfig == AudioFormat.CHANNEL_IN_STEREO) 2 else 1
        val sampleRate = config.sampleRate
        // 16-bit samples: two bytes per channel.
        val blockAlign = channels * 2
        // E.g. one second of mono at 44100 Hz is an 88244-byte file: RIFF size 88236, byte rate
        // 88200, block align 2, data size 88200.
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray(Charsets.US_ASCII))
            .putInt((fileLength - 8).toInt())
            .put("WAVE".toByteArray(Charsets.US_ASCII))
            .put("fmt ".toByteArray(Charsets.US_ASCII))
            // fmt chunk size, then format 1 (PCM).
            .putInt(16)
            .putShort(1)
            .putShort(channels.toShort())
            .putInt(sampleRate)
            .putInt(sampleRate * blockAlign)
            .putShort(blockAlign.toShort())
            .putShort(16)
            .put("data".toByteArray(Charsets.US_ASCII))
            .putInt((fileLength - 44).toInt())
            .array()
    }
}
