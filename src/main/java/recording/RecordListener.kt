/*
 * Callbacks AudioRecorder uses for elapsed time, loudness, completion and errors.
 */
package recording

/**
 * 录制监听
 */
interface RecordListener {

    fun onTimeChanged(time: String)

    fun onVolumeChanged(volume: Int)

    fun onRecordFinished()

    fun onError(error: String?)
}
