/*
 * Manages recordings under the shared Music/AudioRecord directory: generateFileName sets the
 * current name that getCurrentPath turns into a .wav path, insertAudio registers new files with
 * MediaStore, and queryAudioFiles reads them back as AudioInfo rows. Deleting and renaming change
 * files on disk and then rescan them so MediaStore follows, while renameAudio edits only the
 * MediaStore row. The name from the latest generateFileName is held in the singleton, and
 * testMicrophone opens and releases a short-lived AudioRecord of its own.
 */
package app.audio

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.FileProvider
import com.cytedex.voicerecorder.bean.AudioInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

object AudioFileUtils {

    /**
     * Absolute path of the recording directory on external storage, ending in a separator so file
     * names can be appended directly, as getCurrentPath and insertAudio do.
     */
    @SuppressLint("Recycle")
    private val recordDir: String =
        Environment.getExternalStorageDirectory().path + "${File.separator}${Environment.DIRECTORY_MUSIC}${File.separator}AudioRecord${File.separator}"

    /**
     * Names have one-second resolution, so two generateFileName calls within the same second yield
     * the same name.
     */
    private val nameFormat = SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
    /**
     * Time of the latest generateFileName call; null until then.
     */
    private var lastRecordTime: Date? = null

    /**
     * Base name without extension, set by generateFileName and read by getCurrentPath.
     */
    private var currentName: String = ""

    private var calendar = Calendar.getInstance()

    /**
     * Columns read by queryAudioFiles; their order does not matter because indexes are looked up
     * by name.
     */
    private val audioProjection = arrayOf(
        FileColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        FileColumns.DISPLAY_NAME,
        FileColumns.DATE_MODIFIED,
        FileColumns.MIME_TYPE,
        FileColumns.SIZE,
        FileColumns.DURATION
    )

    // media_type：
    // 0:FileColumns.MEDIA_TYPE_NONE
    // 1:FileColumns.MEDIA_TYPE_IMAGE
    // 2:FileColumns.MEDIA_TYPE_AUDIO
    // 3:FileColumns.MEDIA_TYPE_VIDEO
    // 4:FileColumns.MEDIA_TYPE_PLAYLIST
    // 5:FileColumns.MEDIA_TYPE_SUBTITLE
    // 6:FileColumns.MEDIA_TYPE_DOCUMENT
    private const val audioSelection =
        "(media_type=? OR media_type=?) AND _size>0"

    // 音频文件
    private val filesUri = MediaStore.Files.getContentUri("external")

    /**
     * Newest modification first; queryAudioFiles keeps this order since it only filters rows.
     */
    private const val sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"

    /**
     * Base for per-row content URIs in queryAudioFiles and renameAudio; from Android Q on it names
     * the primary external volume explicitly.
     */
    private val audioUri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

    /**
     * Set only while testMicrophone runs and cleared in its finally block.
     */
    private var recorder: AudioRecord? = null

    /**
     * Creates the directory with any missing parents; does nothing if the path already exists.
     */
    fun ensureDir(path: String) {
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
    }

    fun deleteFile(context: Context, filePath: String): Boolean {
        val file = File(filePath)
        // Reports success when there is no regular file at the path, so deleting an already
        // missing file returns true.
        val result = if (file.isFile && file.exists()) {
            file.delete()
        } else {
            true
        }
        // 通知MediaStore刷新数据库
        try {
            val scannerIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            // From Android N the directory goes through the app's FileProvider with read
            // permission; any error here is caught so scanMedia below still runs.
            val dirUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                scannerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    File(recordDir)
                )
            } else {
                Uri.fromFile(File(recordDir))
            }
            scannerIntent.data = dirUri
            context.sendBroadcast(scannerIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Scanning the deleted path lets MediaStore drop its row for the file.
        scanMedia(context, filePath)
        return result
    }

    /**
     * Returns false both for a missing file and when the check throws.
     */
    fun fileExists(strFile: String): Boolean {
        try {
            val f = File(strFile)
            if (!f.exists()) {
                return false
            }
        } catch (e: Exception) {
            return false
        }

        return true
    }

    /**
     * Rows are kept only if path and MIME type are non-empty, the file exists as a regular file,
     * and its parent directory's last name is AudioRecord, wherever that directory lies. An
     * exception ends the scan and returns the rows gathered so far.
     */
    fun queryAudioFiles(context: Context): ArrayList<AudioInfo> {
        val audios = ArrayList<AudioInfo>()
        var cursor: Cursor? = null
        try {
            val dateFormat = SimpleDateFormat("yyyy年MM月dd日");
            cursor = context.contentResolver.query(
                filesUri,
                audioProjection,
                audioSelection,
                arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO.toString()),
                sortOrder
            )
            // A null or empty cursor skips the loop and returns an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                val idCol = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
                val pathCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                val displayNameCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val dateModifiedCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
                val mimeTypeCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)
                val sizeCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
                val durationCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION)


                do {
                    val id = cursor.getLong(idCol)
                    val path = cursor.getString(pathCol)
                    val displayName = cursor.getString(displayNameCol)
                    val dateModified = cursor.getLong(dateModifiedCol)
                    val mimeType = cursor.getString(mimeTypeCol)
                    val size = cursor.getLong(sizeCol)
                    val duration = cursor.getLong(durationCol)

                    if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(mimeType)) {
                        val file = File(path)
                        if (file.exists() && file.isFile) { // 确保文件存在且为文件
                            val parentDir = File(path).parentFile
                            parentDir?.let {
                                // 获取父目录的路径
                                val parentPath = parentDir.absolutePath
                                val lastPathName = getLastPathName(parentPath)
                                if (lastPathName == "AudioRecord") {
                                    val audioInfo = AudioInfo()
                                    // The URI joins the Audio collection with the Files row id and
                                    // is stored as a string.
                                    val contentUri = ContentUris.withAppendedId(audioUri, id)
                                    audioInfo.id = id
                                    audioInfo.path = path
                                    audioInfo.name = displayName
                                    audioInfo.timeLength = formatDuration(duration)
                                    // DATE_MODIFIED is in seconds, so it is scaled to milliseconds
                                    // before formatting.
                                    audioInfo.date = dateFormat.format(dateModified * 1000)
                                    audioInfo.uriStr = contentUri.toString()
                                    audioInfo.size = size

                                    audios.add(audioInfo)
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closed on every path, an empty result and a row that fails to read included.
            cursor?.close()
        }
        return audios
    }

    /**
     * Call generateFileName first; until then the name part is empty.
     */
    fun getCurrentPath(): String {
        return recordDir + currentName + ".wav"
    }

    /**
     * Returns the text after the last slash, e.g. /a/Music/AudioRecord gives AudioRecord; null or
     * empty input gives an empty string, and so does a trailing slash.
     */
    fun getLastPathName(path: String?): String {
        if (path.isNullOrEmpty()) return ""
        val array = Regex("/").split(path, 0).toTypedArray()

        return if (array.isNotEmpty()) array.last() else ""
    }

    fun getRecordDir(): String {
        return recordDir
    }

    /**
     * Returns the new entry's URI, or null when insertion throws. On Android Q and later
     * MediaStore places it by RELATIVE_PATH under Music/AudioRecord; earlier versions get the
     * absolute path in recordDir.
     */
    fun insertAudio(context: Context, fileName: String): Uri? {
        try {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                val nameParts = fileName.split(".")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + File.separator + "AudioRecord")
                } else {
                    put(MediaStore.Audio.Media.DATA, recordDir + fileName)
                }
                put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, fileName)
                // The MIME subtype is the text after the last dot, so rec.wav gives audio/wav; a
                // name without a dot uses the whole name.
                put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/" + nameParts.last())
                put(MediaStore.Audio.AudioColumns.TITLE, fileName)
                put(MediaStore.Audio.AudioColumns.TITLE, fileName)
                // MediaStore dates are in seconds, hence the division.
                put(MediaStore.Audio.AudioColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
            }

            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            } else {
                resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 更新系统媒体库
     */
    fun scanMedia(context: Context, filePath: String) {
        // Scanning is asynchronous and no callback is passed, so the caller gets no signal when
        // MediaStore has been updated.
        MediaScannerConnection.scanFile(
            context, arrayOf(filePath),
            null, null
        )
    }

    /**
     * Creates a 44.1 kHz mono recorder with a 44100-byte buffer, starts it and checks that it
     * reports recording; false if it was not stopped beforehand, did not enter recording, or threw
     * IllegalStateException.
     */
    fun testMicrophone(): Boolean {
        recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            44100,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_DEFAULT,
            44100 * 1
        )
        try {
            var works: Boolean = recorder!!.recordingState == AudioRecord.RECORDSTATE_STOPPED
            recorder!!.startRecording()
            if (recorder!!.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                works = false
                recorder!!.stop()
            }
            recorder!!.stop()
            return works
        } catch (e: IllegalStateException) {
            // A recorder that did not initialize (microphone busy, no permission) cannot start.
            return false
        } finally {
            // Release runs on every path, so no recorder stays open after the probe.
            recorder!!.release()
            recorder = null
        }
    }

    // 文件重新命名
    fun renameFile(context: Context, oldPath: String, newPath: String): Boolean {
        // True only when the old file exists and renameTo succeeds; any other case or exception
        // gives false.
        try {
            // 获取文件对象
            val oldFile = File(oldPath)

            if (oldFile.exists()) {
                // 执行文件重命名
                val success = oldFile.renameTo(File(newPath))

                if (success) { // 更新系统媒体库
                    // Both paths are scanned so MediaStore removes the old entry and adds the new
                    // one.
                    scanMedia(context, oldPath)
                    scanMedia(context, newPath)
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Stores both the time and the formatted name, which getCurrentPath then uses.
     */
    fun generateFileName(): String {
        val now = Calendar.getInstance()
        lastRecordTime = now.time
        currentName = nameFormat.format(now.time)
        return currentName
    }

    /**
     * Offers several audio URIs at once through a chooser; if starting it throws, a short failure
     * toast is shown instead.
     */
    fun shareFiles(context: Context, fileUris: ArrayList<Uri>) {
        try {
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.type = "audio/*" // 根据文件类型设置

            // 将文件 URI 添加到 Intent 中
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)

            // 启动分享选择器
            val chooser = Intent.createChooser(intent, "分享到")
            // NEW_TASK on the chooser lets a non-Activity context start it.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context.applicationContext, "分享失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, e.g. 3725000 gives 01:02:05; hours are
     * not wrapped, so they can exceed two digits.
     */
    fun formatDuration(milliseconds: Long): String {
        val totalSeconds = milliseconds / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600

        // 如果毫秒小于 1000 毫秒（即 1 秒），我们将秒数设置为 1
        val displaySeconds = if (0L == totalSeconds) 1L else seconds
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, displaySeconds)
    }

    /**
     * Titles get newName and DISPLAY_NAME gets newName plus fileType, so fileType must include its
     * dot, as in .wav.
     */
    fun renameAudio(context: Context, id: Long, newName: String, fileType: String): Boolean {
        val resolver: ContentResolver = context.contentResolver

        // Update the MediaStore database
        val selection = "${MediaStore.Audio.Media._ID} = ?"
        val selectionArgs = arrayOf(id.toString())

        val values = ContentValues()
        values.put(MediaStore.Audio.Media.TITLE, newName)
        values.put(MediaStore.Audio.AudioColumns.TITLE, newName)
        values.put(MediaStore.Audio.AudioColumns.TITLE, newName)
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, newName + fileType)

        // The local name shadows the object's audioUri; the argument is still the object's field.
        val audioUri = ContentUris.withAppendedId( audioUri, id)

        val updatedRows = resolver.update(audioUri, values, selection, selectionArgs)
        // True only when exactly one row was updated.
        return updatedRows == 1
    }
}
