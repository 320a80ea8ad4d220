/*
 * Reads and writes a handful of app settings in one SharedPreferences file named by the
 * companion's private getters; each getter falls back to a fixed default and each setter saves
 * through saveChanges.
 */
package app.audio

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class PrefKeys {
    /**
     * Every call below opens the file with mode 0, which is MODE_PRIVATE.
     */
    companion object PrefStore {
        private val PREFS_NAME: String
            get() = "tools_config"

        private val LAST_RUNTIME_KEY: String
            get() = "last_runtime"

        private val FIRST_LAUNCH_KEY: String
            get() = "first"

        private val RECORD_MODE_KEY: String
            get() = "RecordMode"

        private val THUMBUP_EDITED_KEY: String
            get() = "show_thumbup"

        private val THUMBUP_SHOWN_KEY: String
            get() = "show_thumbup_ed"

        /**
         * 0 when nothing has been stored.
         */
        fun getLastRuntime(cxt: Context): Long {
            return cxt.getSharedPreferences(PREFS_NAME, 0).getLong(LAST_RUNTIME_KEY, 0)
        }

        /**
         * The key is named RecordMode but holds the sample rate; 44100 when unset.
         */
        fun getRecordSampleRate(cxt: Context): Int {
            return cxt.getSharedPreferences(PREFS_NAME, 0).getInt(RECORD_MODE_KEY, 44100)
        }

        fun isThumbupEdited(cxt: Context): Boolean {
            return cxt.getSharedPreferences(PREFS_NAME, 0).getBoolean(THUMBUP_EDITED_KEY, false)
        }

        fun isThumbupShown(cxt: Context): Boolean {
            return cxt.getSharedPreferences(PREFS_NAME, 0).getBoolean(THUMBUP_SHOWN_KEY, false)
        }

        fun isFirstLaunch(cxt: Context): Boolean {
            // True until setFirstLaunch stores false.
            return cxt.getSharedPreferences(PREFS_NAME, 0).getBoolean(FIRST_LAUNCH_KEY, true)
        }

        @SuppressLint("CommitPrefEdits")
        fun setLastRuntime(cxt: Context, value: Long) {
            cxt.getSharedPreferences(PREFS_NAME, 0).edit()
                .putLong(LAST_RUNTIME_KEY, value).saveChanges()
        }

        fun setFirstLaunch(cxt: Context, value: Boolean) {
            cxt.getSharedPreferences(PREFS_NAME, 0).edit().putBoolean(FIRST_LAUNCH_KEY, value).saveChanges()
        }

        fun setRecordSampleRate(cxt: Context, value: Int) {
            cxt.getSharedPreferences(PREFS_NAME, 0).edit()
                .putInt(RECORD_MODE_KEY, value).saveChanges()
        }

        @SuppressLint("CommitPrefEdits")
        fun setThumbupEdited(cxt: Context, value: Boolean) {
            cxt.getSharedPreferences(PREFS_NAME, 0).edit()
                .putBoolean(THUMBUP_EDITED_KEY, value).saveChanges()
        }

        @SuppressLint("CommitPrefEdits")
        fun setThumbupShown(cxt: Context, value: Boolean) {
            cxt.getSharedPreferences(PREFS_NAME, 0).edit()
                .putBoolean(THUMBUP_SHOWN_KEY, value).saveChanges()
        }
    }
}

/**
 * Uses apply, which updates memory at once and writes to disk in the background, so a read right
 * after a set sees the new value.
 */
private fun SharedPreferences.Editor.saveChanges() = apply()
