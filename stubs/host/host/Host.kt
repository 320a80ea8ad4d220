// Stand-in for the host's part of an app's start, for runs and tests only: what Android does for
// the app and Robolectric leaves out. It runs the manifest's androidx.startup
// InitializationProvider, plays the service manager (RecordService created and its binder handed
// to bindService), keeps external storage at one path as a device does, puts in the media
// provider, microphone and media decoder stand-ins, and at the end lets the app's process end.
package host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ProviderInfo
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import com.cytedex.voicerecorder.service.RecordService
import com.zenvivel.toutiaolibrary.TTManagerHolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean

object Host {

    /** The service as the system holds it; a test may destroy it as the system would. */
    var service: ServiceController<RecordService>? = null
        private set
    private var mediaStore: MediaStoreProvider? = null

    /**
     * External storage, at one path for the whole run as on a device (Robolectric would give each
     * test a new one, while AudioFileUtils keeps the path it read first).
     */
    private val storage: File by lazy { Files.createTempDirectory("external-storage").toFile() }

    /**
     * Once per test, before the first screen starts. Grants no permission: the test, playing the
     * user, does that with shadowOf(app).grantPermissions(...).
     */
    fun install(app: Application) {
        // A fresh device: its storage starts empty.
        storage.listFiles()?.forEach { it.deleteRecursively() }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        // The package manager names the app's process after its package; WorkManager runs work
        // in-process only when it finds itself in that default process.
        app.applicationInfo.processName = app.packageName
        InitializationProvider().attachInfo(app, ProviderInfo().apply {
            authority = app.packageName + ".androidx-startup"
            name = InitializationProvider::class.java.name
            packageName = app.packageName
        })
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        Microphone.install()
        MediaDecoder.install(app)
        val intent = Intent(app, RecordService::class.java)
        // Unlike Android, which creates a bound service only when bindService asks for it with
        // BIND_AUTO_CREATE, this creates RecordService at install, before any screen binds, and
        // hands every bindService the one binder from a single onBind.
        val controller = Robolectric.buildService(RecordService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RecordService::class.java), controller.get().onBind(intent)
        )
        service = controller
    }

    /**
     * For @After: stops the service and the media provider, takes the microphone's tone away and
     * ends the process.
     */
    fun uninstall() {
        service?.destroy()
        service = null
        mediaStore?.shutdown()
        mediaStore = null
        Microphone.uninstall()
        endProcess()
    }

    /**
     * The androidx singletons and the ad SDK's init state live as long as the process; Robolectric
     * keeps them from one test to the next, so they are cleared here as a process end would, for the next test's
     * InitializationProvider to start them afresh. The private names are those of startup-runtime
     * 1.1.1, lifecycle-process 2.6.2 and work-runtime 2.7.1.
     */
    private fun endProcess() {
        // Unlike a real process end, which drops every static, only these named fields are reset;
        // any other process-wide state carries over to the next test.
        ReflectionHelpers.setStaticField(Class.forName("androidx.startup.AppInitializer"), "sInstance", null)
        ReflectionHelpers.getStaticField<AtomicBoolean>(Class.forName("androidx.lifecycle.LifecycleDispatcher"), "initialized").set(false)
        val owner = ProcessLifecycleOwner.get()
        ReflectionHelpers.setField(owner, "startedCounter", 0)
        ReflectionHelpers.setField(owner, "resumedCounter", 0)
        ReflectionHelpers.setField(owner, "pauseSent", true)
        ReflectionHelpers.setField(owner, "stopSent", true)
        ReflectionHelpers.setField(owner, "registry", LifecycleRegistry(owner))
        val workManager = Class.forName("androidx.work.impl.WorkManagerImpl")
        ReflectionHelpers.setStaticField(workManager, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(workManager, "sDefaultInstance", null)
        // The ad SDK's init state goes with the process too.
        ReflectionHelpers.setStaticField(TTManagerHolder::class.java, "initSuccess", false)
    }
}
