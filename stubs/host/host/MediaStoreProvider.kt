// Stand-in for Android's media provider (authority "media"), for runs and tests only: the part of
// MediaStore the app uses, kept in an in-memory SQLite table, with each file under external
// storage at RELATIVE_PATH/DISPLAY_NAME.
package host

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE $TABLE (" +
                "${MediaColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${MediaColumns.DATA} TEXT, " +
                "${MediaColumns.RELATIVE_PATH} TEXT, " +
                "${MediaColumns.DISPLAY_NAME} TEXT, " +
                "${MediaColumns.TITLE} TEXT, " +
                "${MediaColumns.MIME_TYPE} TEXT, " +
                "${MediaColumns.DATE_ADDED} INTEGER, " +
                "${MediaColumns.DATE_MODIFIED} INTEGER, " +
                "${MediaStore.Files.FileColumns.MEDIA_TYPE} INTEGER, " +
                "${MediaColumns.SIZE} INTEGER NOT NULL DEFAULT 0, " +
                "${MediaColumns.DURATION} INTEGER NOT NULL DEFAULT 0)"
        )
        return true
    }

    /**
     * A new audio item: an empty file at external storage/RELATIVE_PATH/DISPLAY_NAME (folders made
     * as needed) and its row; the answer is the given uri with the new id appended.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values)
        val relativePath = row.getAsString(MediaColumns.RELATIVE_PATH).trimEnd('/') + "/"
        val file = File(File(Environment.getExternalStorageDirectory(), relativePath), row.getAsString(MediaColumns.DISPLAY_NAME))
        file.parentFile?.mkdirs()
        // Unlike Android's media provider, which rejects audio outside its allowed top folders and
        // gives a taken DISPLAY_NAME a numbered suffix, any RELATIVE_PATH is accepted and an
        // existing file is reused, so two rows can share one file.
        file.createNewFile()
        val now = System.currentTimeMillis() / 1000
        row.put(MediaColumns.DATA, file.absolutePath)
        row.put(MediaColumns.RELATIVE_PATH, relativePath)
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
        row.put(MediaColumns.DATE_ADDED, now)
        if (!row.containsKey(MediaColumns.DATE_MODIFIED)) row.put(MediaColumns.DATE_MODIFIED, now)
        val id = db.insert(TABLE, null, row)
        return if (id < 0) null else ContentUris.withAppendedId(uri, id)
    }

    /**
     * The item's own file, opened in the mode asked ("r", "w", "rw", ...).
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val path = rows(uri, null, null).firstOrNull()?.second ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Runs the caller's projection, selection and order over the items the uri names. Size and
     * duration are first read again from each file on disk, duration from its WAV header.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        // Unlike Android, which keeps size and duration from its last scan, every query rereads
        // the file of every row, so a file written after insert shows its current length; a file
        // that is not a WAV gets duration 0.
        for ((id, path) in rows(null, null, null)) {
            val file = File(path ?: "")
            val duration = if (file.isFile) FileInputStream(file).use { wavDurationMs(it) } ?: 0L else 0L
            db.execSQL(
                "UPDATE $TABLE SET ${MediaColumns.SIZE} = ?, ${MediaColumns.DURATION} = ? WHERE ${MediaColumns._ID} = ?",
                arrayOf<Any>(file.length(), duration, id)
            )
        }
        val (where, args) = where(uri, selection, selectionArgs)
        return db.query(TABLE, projection, where, args, null, null, sortOrder)
    }

    /**
     * Applies the values to the items named. A new DISPLAY_NAME renames the file in its folder
     * and moves _data with it; an item whose new name is already taken is left as it was and not
     * counted.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        var count = 0
        for ((id, path) in rows(uri, selection, selectionArgs)) {
            val row = ContentValues(values)
            val name = row.getAsString(MediaColumns.DISPLAY_NAME)
            if (name != null && path != null) {
                val from = File(path)
                val to = File(from.parentFile, name)
                if (to != from) {
                    if (to.exists() || !from.renameTo(to)) continue
                    row.put(MediaColumns.DATA, to.absolutePath)
                }
            }
            count += db.update(TABLE, row, "${MediaColumns._ID} = ?", arrayOf(id.toString()))
        }
        return count
    }

    /**
     * Removes the items named, their files with them.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        var count = 0
        for ((id, path) in rows(uri, selection, selectionArgs)) {
            if (path != null) File(path).delete()
            count += db.delete(TABLE, "${MediaColumns._ID} = ?", arrayOf(id.toString()))
        }
        return count
    }

    /**
     * MediaStore.createWriteRequest: the answer, under "result", is the PendingIntent of the
     * prompt asking the user to let the app change the items in extras' "clip_data". Whoever plays
     * the user answers that prompt's activity result.
     * SCAN_FILE, from the media scanner stand-in, scans the file at arg; the answer holds its
     * item's uri under "uri".
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method == SCAN_FILE) return Bundle().apply { putParcelable("uri", scan(File(arg!!))) }
        if (method != CREATE_WRITE_REQUEST) return super.call(method, arg, extras)
        // Unlike Android, no system dialog stands behind this PendingIntent; its Intent carries
        // only the method name as its action, plus the extras.
        val prompt = Intent(method).putExtras(extras ?: Bundle())
        val pendingIntent = PendingIntent.getActivity(requireContext(), 0, prompt, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", pendingIntent) }
    }

    /**
     * As the media scanner: a file that is gone loses its items; a file under external storage
     * with no item gets one through insert, named from its path and typed from its extension as
     * AudioFileUtils.insertAudio would. Returns the file's item, if it has one.
     */
    private fun scan(file: File): Uri? {
        val path = file.absolutePath
        if (!file.exists()) {
            db.delete(TABLE, "${MediaColumns.DATA} = ?", arrayOf(path))
            return null
        }
        val audio = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        rows(audio, "${MediaColumns.DATA} = ?", arrayOf(path)).firstOrNull()?.let { return ContentUris.withAppendedId(audio, it.first) }
        val storage = Environment.getExternalStorageDirectory().absolutePath + "/"
        if (!file.isFile || !path.startsWith(storage)) return null
        return insert(audio, ContentValues().apply {
            put(MediaColumns.RELATIVE_PATH, file.parent!!.removePrefix(storage))
            put(MediaColumns.DISPLAY_NAME, file.name)
            put(MediaColumns.TITLE, file.name)
            put(MediaColumns.MIME_TYPE, "audio/" + file.name.substringAfterLast('.'))
            put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
        })
    }

    override fun shutdown() {
        db.close()
    }

    override fun getType(uri: Uri): String? {
        val (where, args) = where(uri, null, null)
        return db.query(TABLE, arrayOf(MediaColumns.MIME_TYPE), where, args, null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
    }

    /**
     * (_id, _data) of each item the uri and selection name.
     */
    private fun rows(uri: Uri?, selection: String?, selectionArgs: Array<String>?): List<Pair<Long, String?>> {
        val (where, args) = if (uri == null) Pair(null, null) else where(uri, selection, selectionArgs)
        return db.query(TABLE, arrayOf(MediaColumns._ID, MediaColumns.DATA), where, args, null, null, null).use { c ->
            val list = ArrayList<Pair<Long, String?>>()
            while (c.moveToNext()) list.add(Pair(c.getLong(0), c.getString(1)))
            list
        }
    }

    /**
     * The uri's own condition ahead of the caller's: .../audio/... names audio items only, and a
     * trailing number names one item by id.
     */
    private fun where(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String?, Array<String>?> {
        val parts = ArrayList<String>()
        val args = ArrayList<String>()
        // Volume names in the uri are not told apart: every volume and collection shares the one
        // table, and only an audio segment or a trailing id narrows it.
        val segments = uri.pathSegments
        if ("audio" in segments) {
            parts.add("${MediaStore.Files.FileColumns.MEDIA_TYPE} = ?")
            args.add(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO.toString())
        }
        segments.lastOrNull()?.toLongOrNull()?.let {
            parts.add("${MediaColumns._ID} = ?")
            args.add(it.toString())
        }
        if (!selection.isNullOrEmpty()) parts.add("($selection)")
        selectionArgs?.let { args.addAll(it) }
        return Pair(if (parts.isEmpty()) null else parts.joinToString(" AND "), if (args.isEmpty()) null else args.toTypedArray())
    }

    companion object {
        private const val TABLE = "files"
        private const val CREATE_WRITE_REQUEST = "create_write_request"
        const val SCAN_FILE = "scan_file"
    }
}
