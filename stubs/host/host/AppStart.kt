// Stand-in for the device's launcher and activity manager, for runs only (`mvn -q -Pstart test`):
// the app installed fresh and started from its launcher icon under Robolectric, the user tapping
// "agree" on the policy dialog, and the main looper run until MainActivity shows. Each screen
// reached is saved as target/screens/<n>-<name>.png.
package host

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import com.cytedex.voicerecorder.MyApplication
import com.cytedex.voicerecorder.activity.MainActivity
import com.cytedex.voicerecorder.activity.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], application = MyApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        // Floating windows (dialogs) get the size they ask for, as on a device.
        System.setProperty("robolectric.windowManager.useRequestedSize", "true")
        val app = RuntimeEnvironment.getApplication()
        Host.install(app)
        val appWall = AppWallServer().start()
        System.setProperty("appwall.url", appWall.url)
        val looper = shadowOf(Looper.getMainLooper())
        try {
            val launch = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            val splashController = Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
            val splash = splashController.get()
            looper.idle()
            Screens.save(splash, "splash")

            // A fresh install asks for consent first; the user agrees.
            val policy = ShadowAlertDialog.getLatestAlertDialog()
            if (policy != null && policy.isShowing) {
                policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                looper.idle()
                Screens.save(splash, "splash-agreed")
            }

            var waited = Duration.ZERO
            // Unlike a device, where the splash's delays run in real time, this loop advances the
            // main looper's clock 100 ms at a time and fails after 30 s of that clock.
            while (shadowOf(splash).peekNextStartedActivity() == null && waited < TIMEOUT) {
                looper.idleFor(STEP)
                waited = waited.plus(STEP)
            }
            val next = shadowOf(splash).nextStartedActivity
                ?: throw AssertionError("SplashActivity started nothing within $TIMEOUT")
            check(next.component?.className == MainActivity::class.java.name) { "SplashActivity started $next" }

            // As the activity manager does: the splash pauses, MainActivity comes up, then the
            // finished splash stops and goes.
            splashController.pause()
            // Only the first activity the splash started is followed; unlike the activity manager,
            // any further start is neither checked nor launched.
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            if (splash.isFinishing) splashController.stop().destroy() else splashController.stop()
            looper.idle()
            Screens.save(main, "main")
        } finally {
            appWall.stop()
            System.clearProperty("appwall.url")
            Host.uninstall()
        }
    }

    companion object {
        private val STEP: Duration = Duration.ofMillis(100)
        private val TIMEOUT: Duration = Duration.ofSeconds(30)
    }
}

/**
 * Pictures of what the user sees: an activity's window with its dialogs drawn over it, each
 * where the window manager put it.
 */
object Screens {

    val dir = File("target/screens")
    private var count = 0

    fun save(activity: Activity, name: String): File {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val origin = IntArray(2)
        decor.getLocationOnScreen(origin)
        draw(decor, canvas, origin)
        // Only this activity's windows are drawn, and the dim is painted over the whole canvas;
        // unlike a device screenshot, there is no status bar or navigation bar.
        for (view in WindowManagerGlobal.getInstance().windowViews) {
            if (view === decor || !view.isShown || owner(view.context) !== activity) continue
            val params = view.layoutParams as? WindowManager.LayoutParams ?: continue
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            draw(view, canvas, origin)
        }
        dir.mkdirs()
        val file = File(dir, "${++count}-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.path}")
        return file
    }

    /** Draws a window's view where it is on screen, relative to the activity window at origin. */
    private fun draw(view: View, canvas: Canvas, origin: IntArray) {
        // AppCompat's animated drawables (checkboxes) show their end state.
        view.jumpDrawablesToCurrentState()
        val at = IntArray(2)
        view.getLocationOnScreen(at)
        canvas.save()
        canvas.translate((at[0] - origin[0]).toFloat(), (at[1] - origin[1]).toFloat())
        view.draw(canvas)
        canvas.restore()
    }

    private fun owner(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> context.baseContext?.let { owner(it) }
        else -> null
    }
}
