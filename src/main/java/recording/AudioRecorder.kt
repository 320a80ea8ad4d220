/*
 * Captures 16-bit PCM from AudioRecord on a background task, while a second thread writes the
 * captured bytes to an output stream and then finishes the file with a header. Callers must call
 * prepare, then start. pause and resume toggle the running flag, and stop clears both flags so the
 * capture loop ends. Elapsed time and loudness go to the listener. onPostExecute releases the
 * device, waits for the writer, closes the stream and reports completion.
 */
package recording

import android.media.AudioRecord
import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import audio.AudioConverter
import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10

class AudioRecorder {
    /**
     * Samples per block; prepare rounds the read buffer up to a whole multiple of it.
     */
    private val frameSize = 80 * 2
    private var audioRecord: AudioRecord? = null
    /**
     * Queue shared by the capture task and the writer thread; both touch it inside
     * synchronized(buffers).
     */
    private val buffers = ArrayList<ByteArray>()
    private val handler = Handler()
    /**
     * False while paused; the capture loop keeps going but reads nothing.
     */
    private val running = AtomicBoolean(false)
    private val recording = AtomicBoolean(false)
    private val writer = WriteTask()
    private var writerThread: Thread? = null
    private var bufferSize = 0
    private var timer: Runnable? = null
    private var config: AudioDetails? = null
    private var output: OutputStream? = null
    private var path: String? = null
    private var listener: RecordListener? = null
    /**
     * Keeps the writer looping even when the queue is empty; the capture task clears it when it
     * exits, so the writer stops once the queue drains.
     */
    private var writing = false
    private var lastReadCount = 0
    /**
     * Last loudness, ten times log10 of the mean squared sample; prepare resets it to zero.
     */
    private var volume = 0.0
    private var seconds = 0
    private var minutes = 0

    /** 录制线程 */
    inner class RecordTask : AsyncTask<Any?, Any?, Any?>() {
        override fun doInBackground(vararg params: Any?): Any? {
            try {
                // The first tick runs right away, so the first time reported is 00:01.
                handler.post(timer!!)
                val buffer = ShortArray(bufferSize)
                audioRecord?.startRecording()
                // A device that failed to initialize ends the task at once with an error, raised
                // on this background thread, before any data is read.
                if (audioRecord == null || audioRecord!!.state != AudioRecord.STATE_INITIALIZED) {
                    listener?.onError("未初始化")
                    // Lets WriteTask finish, as at the end of the loop.
                    writing = false
                } else {
                    while (recording.get()) {
                        if (running.get()) {
                            if (audioRecord == null || audioRecord!!.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                                listener?.onError("录音线程出错 没有在录音")
                                stop()
                            } else {
                                lastReadCount = audioRecord!!.read(buffer, 0, bufferSize)
                                // Other negatives and zero add no data and raise no error.
                                if (lastReadCount != AudioRecord.ERROR_INVALID_OPERATION && lastReadCount != AudioRecord.ERROR_BAD_VALUE) {
                                    if (lastReadCount > 0 && recording.get()) {
                                        // Mean of squared samples: three samples of 100 give
                                        // 10000, so volume is 40; an all-zero read gives log10(0),
                                        // negative infinity, which onProgressUpdate skips.
                                        var total: Long = 0
                                        for (i in 0 until lastReadCount) {
                                            total += (buffer[i].toLong() * buffer[i].toLong())
                                        }
                                        val mean = total / lastReadCount
                                        volume = 10 * log10(mean.toDouble())
                                        publishProgress()
                                        if (AudioRecord.ERROR_INVALID_OPERATION != lastReadCount) {
                                            synchronized(buffers) {
                                                // Each short becomes two bytes via AudioConverter,
                                                // so a read of 160 samples queues a 320-byte block.
                                                val bytes = ByteArray(lastReadCount * 2)
                                                for (i in 0 until lastReadCount) {
                                                    val buf = AudioConverter.toBytes(buffer[i])
                                                    bytes[i * 2] = buf[0]
                                                    bytes[i * 2 + 1] = buf[1]
                                                }
                                                buffers.add(bytes)
                                            }
                                        }
                                    }
                                } else {
                                    listener?.onError("录音线程出错 没有权限")
                                    stop()
                                }
                            }
                        }
                    }
                    writing = false
                }
            } catch (e: Exception) {
                listener?.onError("录音线程出错")
                writing = false
                e.printStackTrace()
            }
            return null
        }

        /**
         * Runs on the main thread after doInBackground returns; it stops and frees the AudioRecord
         * before waiting for the writer.
         */
        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
            try {
                if (audioRecord != null) {
                    audioRecord?.stop()
                    audioRecord?.release()
                    audioRecord = null
                }
                // The writer drains the last buffers and writes the header; the stream is closed
                // and completion reported only after it is done.
                writerThread?.join()
                if (output != null) {
                    output?.flush()
                    output?.close()
                    output = null
                }
                handler.removeCallbacks(timer!!)
                handler.removeCallbacksAndMessages(null)
                listener?.onRecordFinished()
                Log.e("录音", "录音已关闭")
            } catch (e: Exception) {
                listener?.onError("关闭录制出错")
                e.printStackTrace()
            }
        }

        override fun onProgressUpdate(vararg values: Any?) {
            // Silence or an all-zero read gives zero or less and is not reported.
            if (volume <= 0) {
                return
            }
            listener?.onVolumeChanged(volume.toInt())
            super.onProgressUpdate(*values)
        }
    }

    /** 写入缓存线程 */
    inner class WriteTask : Runnable {
        override fun run() {
            try {
                // Loops until capture has ended and every queued block is written; an empty queue
                // while writing is true just retries.
                while (writing || buffers.isNotEmpty()) {
                    var buffer: ByteArray? = null
                    synchronized(buffers) {
                        if (buffers.isNotEmpty()) {
                            buffer = buffers.removeAt(0)
                        }
                    }
                    if (buffer != null) {
                        output!!.write(buffer)
                        output!!.flush()
                    }
                }
                // After the data, the file at path is reopened and its first bytes are overwritten
                // with a header built from config and the file's final length.
                output!!.close()
                val file = File(path)
                val fileBuffer = openRandomAccessFile(file)!!
                fileBuffer.seek(0)
                fileBuffer.write(WavHeader(config, file.length()).toBytes())
                fileBuffer.close()
                Log.e("录音", "写入关闭")
            } catch (e: Exception) {
                listener?.onError("写入线程出错")
                stop()
                e.printStackTrace()
            }
        }
    }

    private fun openRandomAccessFile(file: File): RandomAccessFile? {
        try {
            return RandomAccessFile(file, "rw")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            listener?.onError("RandomAccessFile文件出错")
        }
        return null
    }

    /** 计时监听 */
    private fun tick() {
        try {
            // Minutes:seconds clock; from 00:59 the next tick gives 01:00, and each value is
            // padded to two digits.
            if (seconds >= 59) {
                minutes++
                seconds = 0
            } else seconds++
            var str = ""
            str += if (minutes < 10) "0$minutes:" else "$minutes:"
            str += if (seconds < 10) "0$seconds" else "$seconds"
            listener?.onTimeChanged(str)
            // Reschedules itself every second until pause or onPostExecute removes it.
            handler.postDelayed(timer!!, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** 暂停录制 */
    fun pause() {
        // timer is created in prepare, so pause and resume need prepare to have run.
        handler.removeCallbacks(timer!!)
        running.set(false)
    }

    /** 移除监听 */
    fun clearListener() {
        listener = null
    }

    /** 继续录制 */
    fun resume() {
        handler.post(timer!!)
        running.set(true)
    }

    /** 开始录制 */
    fun start() {
        // Built from the config and byte size set in prepare, which must have run or config!!
        // throws.
        audioRecord = AudioRecord(
            config!!.source, config!!.sampleRate, config!!.channelConfig, config!!.audioFormat, bufferSize
        )
        // The writer starts before capture and relies on writing, already true from prepare, to
        // stay alive on an empty queue.
        writerThread = Thread(writer).apply { start() }
        recording.set(true)
        running.set(true)
        RecordTask().execute()
    }

    /** 停止录制 */
    fun stop() {
        // Only the flags change; the capture task sees them, leaves its loop and finishes cleanup
        // in onPostExecute.
        recording.set(false)
        running.set(false)
    }

    fun setListener(recordStateListener: RecordListener) {
        this.listener = recordStateListener
    }

    /**
     * Must run before start; it sets the flags, resets the clock and volume, and sizes the
     * buffer.
     */
    fun prepare(output: OutputStream, path: String, config: AudioDetails) {
        this.output = output
        this.path = path
        this.config = config
        recording.set(true)
        running.set(true)
        writing = true
        this.volume = 0.0
        var bufferSize = AudioRecord.getMinBufferSize(
            config.sampleRate, config.channelConfig, config.audioFormat
        )
        // The minimum size is in bytes and each sample takes two. For example, 3584 bytes give
        // 1792 samples; 1792 % 160 is 32, so it becomes 1920 samples, or 3840 bytes.
        val samples = bufferSize / 2
        if (samples % frameSize != 0) {
            bufferSize = (samples + (frameSize - samples % frameSize)) * 2
        }
        this.bufferSize = bufferSize
        this.seconds = 0
        this.minutes = 0
        // One timer Runnable is kept across recordings, so removeCallbacks and post always act on
        // the same object.
        if (this.timer == null) {
            this.timer = Runnable { tick() }
        }
    }

    /**
     * After stop, running is false too, so this reads true; check isRecording first.
     */
    val isPaused: Boolean
        get() = !running.get()

    val isRecording: Boolean
        get() = recording.get()
}
