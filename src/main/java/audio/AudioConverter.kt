/*
 * Turns one 16-bit PCM sample into the two bytes a WAV file holds for it.
 */
package audio

object AudioConverter {

    /**
     * A 16-bit sample's two bytes, low byte first as a WAV file stores them; e.g. 0x1234 gives
     * [0x34, 0x12].
     */
    fun toBytes(sample: Short): ByteArray {
        val value = sample.toInt()
        return byteArrayOf(value.toByte(), (value shr 8).toByte())
    }
}
