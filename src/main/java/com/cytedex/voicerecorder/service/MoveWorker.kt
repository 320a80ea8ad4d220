/*
 * Runs as a WorkManager job that moves each entry of the folder from FileUtils.getOldRecordDir
 * into an AudioRecord folder under the public Music directory, creating that folder first. After
 * each move it passes the first moved path to AudioFileUtils.scanMedia. The job succeeds only if
 * at least one file moved.
 */
package com.cytedex.voicerecorder.service

import android.content.Context
import android.os.Environment
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.audio.AudioFileUtils
import util.FileUtils
import java.io.File

class MoveWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        return try {
            val destDir = "${Environment.getExternalStorageDirectory().path}${File.separator}${Environment.DIRECTORY_MUSIC}${File.separator}AudioRecord${File.separator}"
            AudioFileUtils.ensureDir(destDir)
            val directory = File(FileUtils.getOldRecordDir())
            if (!directory.exists()) {
                println("文件夹不存在")
                return Result.failure()
            }

            // Counts the files moved from the whole folder; an empty folder, or one none of whose
            // files moved, leaves it 0, so the work fails.
            var movedCount = 0
            // listFiles gives null for an unreadable path or a non-directory; iterating it then
            // throws, and the catch below turns that into failure.
            val files = directory.listFiles()
            for (file in files) {
                val moved = FileUtils.moveFile(file, File(destDir), false)
                movedCount += moved.size
                if (moved.isNotEmpty()) {
                    // Only the first path that each move returns is scanned.
                    AudioFileUtils.scanMedia(applicationContext, moved[0].path)
                }
            }

            return if (movedCount != 0){
                Result.success()
            }else{
                Result.failure()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure()
        }
    }
}
