/*
 * Holds a recording's source, encoding, channel layout and sample rate, either from the recorder
 * through Simple or read from a WAV header by setSource. setSource streams the rest of the file in
 * buffered chunks, folds each run of samples into one peak level, and leaves an array that
 * getFrameLevels hands to the waveform view. Nothing else changes the fields after construction or
 * setSource.
 */
package recording;

import android.content.Context;
import android.media.AudioFormat;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Audio format of a recording: the recorder's settings (see {@link Simple}), or a WAV file read
 * back by setSource, which also keeps the peak level of each frame for the waveform.
 */
public class AudioDetails {

    /**
     * Samples (per channel) in one waveform frame; at 44.1 kHz a frame is about 23 ms.
     */
    public static final int SAMPLES_PER_FRAME = 1024;

    /**
     * The 44-byte PCM header WavHeader writes.
     */
    private static final int HEADER_SIZE = 44;

    /**
     * Stays 0 for an instance filled by setSource, which never sets it.
     */
    private int source;
    private int audioFormat;
    private int channelConfig;
    private int sampleRate;
    /**
     * Starts empty so readers never see null.
     */
    private int[] frameLevels = new int[0];

    /**
     * Told the share of the file read so far, from 0 to 1.
     */
    public interface ProgressListener {
        void onProgress(float fraction);
    }

    /**
     * Recorder settings, e.g. MIC, 16-bit PCM, mono, 44100 Hz.
     */
    public static class Simple extends AudioDetails {
        public Simple(int source, int audioFormat, int channelConfig, int sampleRate) {
            super(source, audioFormat, channelConfig, sampleRate);
        }
    }

    /**
     * Empty until setSource reads a file.
     */
    public AudioDetails() {
    }

    protected AudioDetails(int source, int audioFormat, int channelConfig, int sampleRate) {
        this.source = source;
        this.audioFormat = audioFormat;
        this.channelConfig = channelConfig;
        this.sampleRate = sampleRate;
    }

    /**
     * Reads a 16-bit PCM WAV recording through the content resolver: its header's rate and
     * channels, then its samples, keeping the peak of each frame of SAMPLES_PER_FRAME samples.
     * Throws an IOException for a file that is not such a WAV or is shorter than its header.
     *
     * @param size     the file's size in bytes, used only for progress
     * @param listener may be null
     */
    public void setSource(Context context, Uri uri, long size, ProgressListener listener) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        if (stream == null) {
            throw new IOException("无法打开文件 " + uri);
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(stream))) {
            byte[] header = new byte[HEADER_SIZE];
            // Throws EOFException for a file shorter than the header.
            in.readFully(header);
            // Only the fixed 44-byte layout passes: tags at 0, 8, 12 and 36 and 16 bits per sample
            // at 34, so a file with any chunk between fmt and data is rejected.
            if (!tag(header, 0).equals("RIFF") || !tag(header, 8).equals("WAVE")
                    || !tag(header, 12).equals("fmt ") || !tag(header, 36).equals("data")
                    || readShort(header, 34) != 16) {
                throw new IOException("不是16位PCM WAV文件");
            }
            // A zero channel count is taken as mono; any count but 2 maps to the mono config, yet
            // frames below still count every channel's samples.
            int channels = Math.max(1, readShort(header, 22));
            sampleRate = readInt(header, 24);
            channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            // The data size is unsigned in the file, so the mask keeps sizes over 2 GiB positive.
            long remaining = readInt(header, 40) & 0xffffffffL;
            // Counts the header too, so progress is measured against the whole file size.
            long read = HEADER_SIZE;

            // Grown by doubling when full and trimmed to the frame count at the end.
            int[] levels = new int[1024];
            int frames = 0;
            int samplesInFrame = 0;
            int peak = 0;
            byte[] buffer = new byte[8192];
            // A sample split across two reads keeps its first byte at the buffer's start.
            int kept = 0;
            while (remaining > 0) {
                // Reads never go past the data chunk, and they start after any byte kept from the
                // last read.
                int n = in.read(buffer, kept, (int) Math.min(buffer.length - kept, remaining));
                if (n < 0) {
                    break;
                }
                remaining -= n;
                read += n;
                int end = kept + n;
                int i = 0;
                // Stops one byte short when the data ends on an odd byte, leaving it for the next
                // read.
                for (; i + 1 < end; i += 2) {
                    // Little-endian 16-bit sample.
                    int sample = Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
                    if (sample > peak) {
                        peak = sample;
                    }
                    // Samples are interleaved, so a stereo frame closes after 2048 values, 1024
                    // per channel, with one peak over both.
                    if (++samplesInFrame == SAMPLES_PER_FRAME * channels) {
                        if (frames == levels.length) {
                            levels = Arrays.copyOf(levels, frames * 2);
                        }
                        levels[frames++] = peak;
                        samplesInFrame = 0;
                        peak = 0;
                    }
                }
                // Always 0 or 1, since the loop only leaves an odd last byte.
                kept = end - i;
                if (kept == 1) {
                    buffer[0] = buffer[i];
                }
                if (listener != null && size > 0) {
                    // E.g. after the first 8192-byte read of a 1,000,044-byte file, read is 8236
                    // and about 0.008 is reported.
                    listener.onProgress(Math.min(1f, (float) read / size));
                }
            }
            // A last, partial frame still counts.
            if (samplesInFrame > 0) {
                if (frames == levels.length) {
                    // Grows by one slot, since this is the last write.
                    levels = Arrays.copyOf(levels, frames + 1);
                }
                levels[frames++] = peak;
            }
            frameLevels = Arrays.copyOf(levels, frames);
        }
    }

    private static String tag(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }

    private static int readShort(byte[] bytes, int offset) {
        // Little-endian and unsigned, 0 to 65535.
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8)
                | ((bytes[offset + 2] & 0xff) << 16) | ((bytes[offset + 3] & 0xff) << 24);
    }

    public int getSource() {
        return source;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Peak of each frame's samples, 0 to 32768; empty before setSource.
     */
    public int[] getFrameLevels() {
        return frameLevels;
    }
}
