/*
 * Checks the settings screen: choosing a sample rate, saving it and the main screen's label
 * following, then the feedback mail and the two policy pages. Each round opens settings from the
 * main screen's recorded start-for-result intent and compares the visible marks with the stored
 * rate. It then reads the hours-left text of every rate row, picks a new rate, confirms it, and
 * hands RESULT_OK back to the main screen so its label updates. The feedback and policy checks
 * only read the intents the screen tries to start and the pages it loads.
 */
package com.cytedex.voicerecorder.activity

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import app.audio.PrefKeys
import com.cytedex.voicerecorder.R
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
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.install(app)

    @After
    fun tearDown() = Host.uninstall()

    /** Which of the 44.1, 22.05 and 8 kHz marks show. */
    private fun marks(a: Activity) = listOf(R.id.setting_mode_high_img, R.id.setting_mode_mid_img, R.id.setting_mode_low_img)
        .map { a.findViewById<View>(it).visibility == View.VISIBLE }

    /**
     * The expected marks for a rate, in the same high, mid, low order as marks().
     */
    private fun marked(rate: Int) = listOf(rate == 44100, rate == 22050, rate == 8000)

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** Job 3: the stored rate's mark, hours left, picking a rate, OK saving it and the main screen's label following. */
    @Test
    fun qualityIsPickedSavedAndShownOnTheMainScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val label = main.findViewById<TextView>(R.id.modeText)
        // 44.1 kHz is shown before any rate has been picked.
        assertEquals("WAV 44KHz", label.text.toString())
        // With the order mid, low, high, each pick changes the stored rate, and the last one
        // returns it to 44.1 kHz.
        for ((row, rate, text) in listOf(
            Triple(R.id.setting_mode_mid, 22050, "WAV 22KHz"),
            Triple(R.id.setting_mode_low, 8000, "WAV 8KHz"),
            Triple(R.id.setting_mode_high, 44100, "WAV 44KHz"))) {
            click(main, R.id.btn_setting)
            val request = shadowOf(main).nextStartedActivityForResult
            val settings = Robolectric.buildActivity(SettingActivity::class.java, request.intent).setup().get()
            // Each opening shows the mark of the stored rate, which after the first round is the
            // rate picked last.
            assertEquals(marked(PrefKeys.getRecordSampleRate(app)), marks(settings))
            for ((id, rowRate, mode) in listOf(Triple(R.id.setting_mode_high_text, 44100, "高品质 44.1KHz，"),
                    Triple(R.id.setting_mode_mid_text, 22050, "标准品质 22.05KHz，"), Triple(R.id.setting_mode_low_text, 8000, "低品质 8KHz，"))) {
                val shown = settings.findViewById<TextView>(id).text.toString()
                // Takes the whole hours before .0, and the !! fails if the text does not match
                // that quality's pattern. One hour at 8 kHz is 8000 × 2 × 3600 = 57,600,000 bytes;
                // at 44.1 kHz it is 317,520,000.
                val hours = Regex("^${mode}还能录制(\\d+)\\.0小时$").find(shown)!!.groupValues[1].toLong()
                // 16-bit mono: 2 bytes a sample; 1 hour of slack for other writers to the disk
                assertTrue(shown, abs(hours - Environment.getExternalStorageDirectory().usableSpace / (rowRate * 2L * 3600)) <= 1)
            }
            click(settings, row)
            // Tapping a row moves the mark at once, and OK then stores the rate.
            assertEquals(marked(rate), marks(settings))
            click(settings, R.id.setting_ok_btn)
            assertEquals(rate, PrefKeys.getRecordSampleRate(app))
            assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
            assertTrue(settings.isFinishing)
            // Passing the result back makes the main screen show the newly stored rate in its
            // label.
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
            assertEquals(text, label.text.toString())
        }
    }

    /** Jobs 4 and 5: the feedback mail through the chooser, the policy pages' titles and URLs, their back button. */
    @Test
    fun feedbackAndPolicyPages() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        click(settings, R.id.setting_feedback)
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a SENDTO mail intent, whose address, recipients and subject are
        // checked below.
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:feedback@mail.example", mail.dataString)
        assertArrayEquals(arrayOf("feedback@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("意见反馈", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        for ((privacy, title, url) in listOf(
            Triple(true, "隐私政策", "https://policies.example/voice-recorder-privacy-policy"),
            Triple(false, "用户协议", "https://policies.example/voice-recorder-terms-conditions"))) {
            click(settings, if (privacy) R.id.setting_privacy_text else R.id.setting_agreement_text)
            val intent = shadowOf(settings).nextStartedActivity
            assertEquals(MyWebActivity::class.java.name, intent.component!!.className)
            // The default is the opposite of the expected value, so a missing extra fails the
            // check.
            assertEquals(privacy, intent.getBooleanExtra("isprivacy", !privacy))
            val page = Robolectric.buildActivity(MyWebActivity::class.java, intent).setup().get()
            assertEquals(title, page.findViewById<TextView>(R.id.title).text.toString())
            // The web view's last loaded URL must be the page for that flag.
            assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.my_privacy_webview)).lastLoadedUrl)
            click(page, R.id.my_web_back)
            assertTrue(page.isFinishing)
        }
    }
}
