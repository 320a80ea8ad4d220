/*
 * Tests SplashActivity under Robolectric: the first-launch policy dialog, then the handoff to
 * MainActivity. assertOpenedMain checks that MainActivity was started with isSplash true and that
 * the splash is finishing. Timing is driven by advancing the main looper's clock through idle, not
 * by real time. Host is installed before each test and uninstalled after it.
 */
package com.cytedex.voicerecorder

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import app.audio.PrefKeys
import com.cytedex.voicerecorder.activity.MainActivity
import com.cytedex.voicerecorder.activity.SplashActivity
import host.Host
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = Host.install(app)

    @After fun tearDown() = Host.uninstall()

    /**
     * Only builds the controller, so each test chooses which lifecycle steps to run.
     */
    private fun splash(intent: Intent = Intent(app, SplashActivity::class.java)) =
        Robolectric.buildActivity(SplashActivity::class.java, intent)

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun assertOpenedMain(a: Activity) {
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        // When nothing was started, the assertEquals above fails first, so next is not null here.
        assertTrue(next.getBooleanExtra("isSplash", false))
        assertTrue(a.isFinishing)
    }

    /** Job 1: the policy on first launch; declining stays, agreeing reaches MainActivity; a second launch skips it. */
    @Test fun firstLaunchPolicyThenMain() {
        val s = splash().setup().get()
        val policy = ShadowAlertDialog.getLatestAlertDialog()
        policy.getButton(BUTTON_NEGATIVE).performClick()
        // Even after 5 s of looper time the declined dialog stays up, the first-launch flag stays
        // set and nothing is started.
        idle(5000)
        assertTrue(policy.isShowing)
        assertTrue(PrefKeys.isFirstLaunch(app))
        assertNull(shadowOf(s).nextStartedActivity)
        assertFalse(s.isFinishing)
        policy.getButton(BUTTON_POSITIVE).performClick()
        assertFalse(policy.isShowing)
        assertFalse(PrefKeys.isFirstLaunch(app))
        idle(1000)
        assertOpenedMain(s)
        val again = splash().setup().get()
        // The latest dialog is still the same object, so the second launch showed no new policy
        // dialog.
        assertSame(policy, ShadowAlertDialog.getLatestAlertDialog())
        idle(1000)
        assertOpenedMain(again)
    }

    /** Splash navigation needs an ad callback and onResume in either order; a callback while paused navigates on resume. */
    @Test fun splashNavigatesOnTwoSignals() {
        PrefKeys.setFirstLaunch(app, false)
        (app as MyApplication).initAdSdks()
        val early = splash().create().start()
        idle(600)
        assertNull(shadowOf(early.get()).nextStartedActivity)
        // Resuming alone opens MainActivity without further idling. The callback had already
        // arrived during the 600 ms, and navigation waited for onResume.
        assertOpenedMain(early.resume().get())
        val paused = splash().setup().pause()
        idle(600)
        assertNull(shadowOf(paused.get()).nextStartedActivity)
        assertFalse(paused.get().isFinishing)
        assertOpenedMain(paused.resume().get())
    }

    /** Without ad SDK init the splash gives up after its retries (3 s); "isIcon" false only finishes; Back is swallowed. */
    @Test fun splashGivesUpAndBackIsSwallowed() {
        PrefKeys.setFirstLaunch(app, false)
        val s = splash().setup().get()
        s.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        s.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(s.isFinishing)
        // At 2900 ms the splash is still waiting. After 200 ms more, 3100 ms in all, it has passed
        // 3 s and opens MainActivity.
        idle(2900)
        assertFalse(s.isFinishing)
        assertNull(shadowOf(s).nextStartedActivity)
        idle(200)
        assertOpenedMain(s)
        val fromApp = splash(Intent(app, SplashActivity::class.java).putExtra("isIcon", false)).setup().get()
        // With isIcon false, the same 3 s give-up only finishes the splash and starts nothing.
        idle(3100)
        assertTrue(fromApp.isFinishing)
        assertNull(shadowOf(fromApp).nextStartedActivity)
    }
}
