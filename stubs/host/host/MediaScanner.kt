// Stand-in for Android's media scanner, for runs and tests only: a Robolectric shadow of
// MediaScannerConnection.scanFile (registered in robolectric.properties) that hands each scanned
// path to the media provider stand-in, as the real scanner updates the media provider.
package host

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaScannerConnection::class)
class MediaScanner {

    companion object {
        /** Each path scanned in turn; the callback, if any, gets the path and its item's uri. */
        @JvmStatic
        @Implementation
        fun scanFile(context: Context, paths: Array<String>?, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) {
            for (path in paths.orEmpty()) {
                // Unlike Android's background scan, each path is scanned and its callback run
                // before scanFile returns.
                val answer = context.contentResolver.call(MediaStore.AUTHORITY_URI, MediaStoreProvider.SCAN_FILE, path, null)
                callback?.onScanCompleted(path, answer?.getParcelable("uri", Uri::class.java))
            }
        }
    }
}
