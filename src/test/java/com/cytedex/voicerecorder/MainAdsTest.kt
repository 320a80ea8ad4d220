/*
 * Tests MainActivity's daily rating prompt and its ad slots. Slots are set through
 * AdManager.setSwitches, built from SMData entries, and tearDown clears them with null so no test
 * inherits another's switches. Time moves through ShadowSystemClock and through idling the main
 * looper. afterSplash replays the splash intent and reports a dialog only if it has not been seen
 * before. away sends the app to the background for a given time and returns whatever started when
 * it came back.
 */
package com.cytedex.voicerecorder

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import ads.AdManager
import app.audio.PrefKeys
import com.cytedex.voicerecorder.activity.FullVideoActivity
import com.cytedex.voicerecorder.activity.MainActivity
import com.cytedex.voicerecorder.activity.SplashActivity
import com.zenvivel.switchmodel.bean.SMData
import com.zenvivel.switchmodel.bean.SMResponseData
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The app's own classes instrumented, so their System.currentTimeMillis follows the looper's clock. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.cytedex.voicerecorder"])
class MainAdsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * getLatestAlertDialog keeps returning an old dialog. Remembering the last one returned lets
     * afterSplash tell a new prompt from a stale one by identity.
     */
    private var seen: AlertDialog? = null

    @Before fun setUp() = Host.install(app)

    @After fun tearDown() {
        AdManager.getInstance().setSwitches(null)
        Host.uninstall()
    }

    /**
     * The slots given here are the only ones switched on; any slot not listed is absent.
     */
    private fun slots(vararg on: SMData) = AdManager.getInstance().setSwitches(SMResponseData(on.toList(), 200, 0))

    /**
     * One full_video slot. away(5000) starts nothing while away(6000) starts the ad screen, so the
     * interval is in seconds and must be strictly exceeded.
     */
    private fun fullVideo(open: Boolean, interval: Int) = slots(SMData(open, "full_video", "", interval, "tt"))

    private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    private fun splashIntent() = Intent(app, MainActivity::class.java).putExtra("isSplash", true)

    private fun main(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** MainActivity handed the splash's intent again; the rating dialog it showed, if any. */
    private fun afterSplash(m: ActivityController<MainActivity>): AlertDialog? {
        m.newIntent(splashIntent())
        // The dialog is returned only when it differs from the one seen before, and it then
        // becomes the new seen.
        return ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== seen }?.also { seen = it }
    }

    /** The app in the background ms after its process stop (700 ms after the pause), then back; what it started. */
    private fun away(c: ActivityController<*>, ms: Long): Intent? {
        c.pause().stop()
        idle(Duration.ofMillis(700 + ms))
        c.restart().resume()
        // nextStartedActivity removes the intent it returns, so each call sees only what started
        // since the previous call.
        return shadowOf(app).nextStartedActivity
    }

    /** Job 10: no prompt on a fresh install's first call, then once a day after rating, never again after ignore or dismiss. */
    @Test fun dailyRatingPrompt() {
        val m = main(splashIntent())
        // Creating the activity with the splash intent shows no prompt on a fresh install; the
        // prompt first appears on the replay below.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        afterSplash(m)!!.getButton(BUTTON_POSITIVE).performClick()
        // Idling runs the posted work that starts the store link.
        idle(Duration.ZERO)
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
        // A replay on the same day, right after rating, shows no prompt.
        assertNull(afterSplash(m))
        // The two other ways to leave the prompt: the negative button, and dismissing it with
        // Back.
        val leave = listOf<(AlertDialog) -> Unit>({ it.getButton(BUTTON_NEGATIVE).performClick() }, { it.onBackPressed() })
        for (choice in leave) {
            PrefKeys.setThumbupShown(app, false)
            // Clearing the shown flag and moving 25 h ahead makes the prompt due, so afterSplash
            // must return a dialog.
            ShadowSystemClock.advanceBy(Duration.ofHours(25))
            choice(afterSplash(m)!!)
            idle(Duration.ZERO)
            ShadowSystemClock.advanceBy(Duration.ofHours(25))
            // Another 25 h later there is still no prompt, so this choice ends the prompts.
            assertNull(afterSplash(m))
        }
    }

    /** Job 12: with banner and interaction slots on, both load (no ad) and the daily prompt follows the failed interaction ad. */
    @Test fun mainScreenAdsThenPrompt() {
        slots(SMData(true, "banner", "", 0, "tt"), SMData(true, "interaction", "", 0, "tt"))
        val m = main(splashIntent())
        // The "Main" log tag records that the banner was requested even though no ad loads.
        assertTrue(ShadowLog.getLogsForTag("Main").any { it.msg == "showBanner" })
        // After setup, the prompt's edited flag is set, and the replayed splash intent then shows
        // the prompt.
        assertTrue(PrefKeys.isThumbupEdited(app))
        assertNotNull(afterSplash(m))
    }

    /** Job 11: back after more than the interval (not on the first start, not at exactly it, also past a minute) opens FullVideoActivity, which finishes with no ad. */
    @Test fun returnAfterIntervalOpensFullVideo() {
        fullVideo(true, 5)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30)) // a clock past 0 as on a device: the first start must not count
        val m = main()
        assertNull(shadowOf(app).nextStartedActivity)
        // Away for exactly 5 s, the interval, starts nothing; 6 s starts the ad screen.
        assertNull(away(m, 5000))
        val next = away(m, 6000)!!
        assertEquals(FullVideoActivity::class.java.name, next.component?.className)
        // The intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Times well past a minute also trigger the ad screen.
        assertNotNull(away(m, 61000))
        // With no ad available, FullVideoActivity finishes during its own setup.
        assertTrue(Robolectric.buildActivity(FullVideoActivity::class.java, next).setup().get().isFinishing)
    }

    /** No ad screen over SplashActivity or FullVideoActivity, with an interval of 0, or with the slot off. */
    @Test fun noFullVideoWhenExcludedZeroOrOff() {
        fullVideo(true, 5)
        val s = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertNull(away(s, 10000))
        // This follows the platform's order for switching activities: the old one pauses, the new
        // one starts, then the old one stops.
        s.pause()
        val f = Robolectric.buildActivity(FullVideoActivity::class.java).setup()
        s.stop()
        assertNull(away(f, 10000))
        f.pause()
        val m = main()
        f.stop()
        fullVideo(true, 0)
        assertNull(away(m, 10000))
        fullVideo(false, 5)
        assertNull(away(m, 10000))
        // With the slot back on at 5 s, 10 s away does start the ad screen. So the nulls above
        // came from the exclusion, the 0 interval and the off switch.
        fullVideo(true, 5)
        assertNotNull(away(m, 10000))
    }
}
