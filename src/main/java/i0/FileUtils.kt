package i0

import android.content.Context
import android.os.Environment
import app.audio.AudioFileUtils
import java.io.File

object FileUtils {

    /**
     * Makes the folder at dir, with any missing parents.
     */
    fun a(dir: String) = AudioFileUtils.ensureDir(dir)

    /**
     * The folder old versions saved recordings in: DCIM/AudioRecord/ under external storage.
     */
    fun i(): String {
        return Environment.getExternalStorageDirectory().path + "${File.separator}${Environment.DIRECTORY_DCIM}${File.separator}AudioRecord${File.separator}"
    }

    /**
     * Moves file (a folder with its contents) into destDir and returns the files moved, at their
     * new places. A file whose name is taken in destDir is left where it is unless overwrite is
     * true.
     */
    fun l(file: File, destDir: File, overwrite: Boolean): List<File> {
        val moved = ArrayList<File>()
        val target = File(destDir, file.name)
        if (file.isDirectory) {
            file.listFiles()?.forEach { moved.addAll(l(it, target, overwrite)) }
            // Removed only once empty.
            file.delete()
            return moved
        }
        if (target.exists()) {
            if (!overwrite) return moved
            target.delete()
        }
        destDir.mkdirs()
        // renameTo fails across storage volumes; copy and delete then.
        if (!file.renameTo(target)) {
            file.copyTo(target, overwrite)
            file.delete()
        }
        moved.add(target)
        return moved
    }

    /**
     * Has the media store scan file.
     */
    fun j(context: Context, file: File) = AudioFileUtils.scanMedia(context, file.path)
}
