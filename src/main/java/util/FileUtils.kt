/*
 * Locates the folder older builds recorded into, and moves files or whole folder trees into a
 * destination. Moving recurses, so each child lands under destDir plus the folder's name: moving
 * folder a that holds b.wav into D gives D/a/b.wav.
 */
package util

import android.os.Environment
import java.io.File

object FileUtils {

    /**
     * The folder old versions saved recordings in: DCIM/AudioRecord/ under external storage.
     */
    fun getOldRecordDir(): String {
        // The path ends with a separator, so a file name can be appended to it directly.
        return Environment.getExternalStorageDirectory().path + "${File.separator}${Environment.DIRECTORY_DCIM}${File.separator}AudioRecord${File.separator}"
    }

    /**
     * Moves file (a folder with its contents) into destDir and returns the files moved, at their
     * new places. A file whose name is taken in destDir is left where it is unless overwrite is
     * true.
     */
    fun moveFile(file: File, destDir: File, overwrite: Boolean): List<File> {
        val moved = ArrayList<File>()
        val target = File(destDir, file.name)
        if (file.isDirectory) {
            file.listFiles()?.forEach { moved.addAll(moveFile(it, target, overwrite)) }
            // Removed only once empty.
            file.delete()
            return moved
        }
        if (target.exists()) {
            // A skipped file is not added to the returned list.
            if (!overwrite) return moved
            target.delete()
        }
        // This runs for every file, so a nested target folder exists before the first child is
        // renamed into it.
        destDir.mkdirs()
        // renameTo fails across storage volumes; copy and delete then.
        if (!file.renameTo(target)) {
            file.copyTo(target, overwrite)
            file.delete()
        }
        moved.add(target)
        return moved
    }
}
