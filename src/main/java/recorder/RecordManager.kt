/*
 * Holds one process-wide RecordService reference, filled by a wrapping ServiceConnection when
 * binding succeeds, and forwards the recording commands to it. Every command is a null-checked
 * call, so until the service connects, or after it disconnects, calls are silently dropped and the
 * state checks report false.
 */
package recorder

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.cytedex.voicerecorder.service.RecordService
import recording.RecordListener

/**
 * The screens' way to RecordService: binds it, keeps the bound service and passes calls on.
 * Calls made before the service is connected do nothing.
 */
object RecordManager {

    /**
     * Shared by every screen that binds; the last connection to fire sets it.
     */
    private var service: RecordService? = null

    /**
     * What unbindService needs: the context that bound and the connection it bound with.
     */
    class ServiceHandle(val context: Context, val connection: ServiceConnection)

    /**
     * Binds RecordService; on connect the service is kept and the caller's connection is told too.
     */
    fun bindService(context: Context, connection: ServiceConnection): ServiceHandle {
        val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // The cast requires the binder from RecordService's local binding; any other
                // binder throws ClassCastException.
                service = (binder as RecordService.LocalBinder).getService()
                // Stored before the caller is told, so its callback can already use RecordManager.
                connection.onServiceConnected(name, binder)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                service = null
                connection.onServiceDisconnected(name)
            }
        }
        context.bindService(Intent(context, RecordService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        /**
         * The handle carries the wrapper, not the caller's connection, since the wrapper is what
         * was bound.
         */
        return ServiceHandle(context, serviceConnection)
    }

    fun unbindService(handle: ServiceHandle) {
        handle.context.unbindService(handle.connection)
    }

    /**
     * Registers the listener; startRecording then starts the recorder.
     */
    fun startRecord(listener: RecordListener) {
        // Only sets the listener; recording begins with startRecording.
        service?.setRecordStateListener(listener)
    }

    fun startRecording() {
        service?.startRecording()
    }

    fun pauseRecording() {
        service?.pauseRecording()
    }

    fun resumeRecording() {
        service?.resumeRecording()
    }

    fun stopRecording() {
        service?.stopRecording()
    }

    fun clearRecordListener() {
        service?.clearRecordStateListener()
    }

    fun shutDown() {
        service?.shutDown()
    }

    /**
     * A session is under way, recording or paused.
     */
    fun isActive(): Boolean = service?.isRecording ?: false

    /**
     * Recording and not paused.
     */
    fun isRecording(): Boolean {
        // E.g. while paused, isActive is true but isRecording is false.
        val s = service ?: return false
        return s.isRecording && !s.isPaused
    }
}
