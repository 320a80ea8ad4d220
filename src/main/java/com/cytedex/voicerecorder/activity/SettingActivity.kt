/*
 * Lets the user pick one of three recording sample rates (44100, 22050 or 8000) and saves the pick
 * through PrefKeys.PrefStore when the OK image is tapped. The current pick lives only in which of
 * three check images is visible: row taps switch visibility, initViews seeds it from the stored
 * rate, and the OK handler maps the visible image back to a rate before returning RESULT_OK and
 * finishing. Each row's label also shows how many hours could still be recorded at that rate.
 * Other taps send feedback or open the privacy and agreement pages, and pause and resume are
 * reported to UMPostUtils.
 */
package com.cytedex.voicerecorder.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.audio.PrefKeys
import com.zenvivel.umlibrary.UMPostUtils
import com.cytedex.voicerecorder.R
import com.cytedex.voicerecorder.base.BaseActivity
import feedback.FeedbackSender

class SettingActivity : BaseActivity() {
    
    private lateinit var highImg: ImageView
    private lateinit var midImg: ImageView
    private lateinit var lowImg: ImageView
    private lateinit var highText: TextView
    private lateinit var midText: TextView
    private lateinit var lowText: TextView
    private lateinit var modeHighLayout: RelativeLayout
    private lateinit var modeMidLayout: RelativeLayout
    private lateinit var modeLowLayout: RelativeLayout
    private lateinit var settingOkBtn: ImageView
    private lateinit var settingFeedBack: RelativeLayout
    private lateinit var privacy: TextView
    private lateinit var agreement: TextView

    // Hours of 16-bit audio at the given sample rate that fit into the free external storage
    private fun estimateRecordHours(rate: Long): String =
        (Environment.getExternalStorageDirectory().usableSpace / (rate * 16 / 8) / 60 / 60).toDouble().toString()

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        highImg = findViewById(R.id.setting_mode_high_img)
        midImg = findViewById(R.id.setting_mode_mid_img)
        lowImg = findViewById(R.id.setting_mode_low_img)
        highText = findViewById(R.id.setting_mode_high_text)
        midText = findViewById(R.id.setting_mode_mid_text)
        lowText = findViewById(R.id.setting_mode_low_text)
        privacy = findViewById(R.id.setting_privacy_text)
        agreement = findViewById(R.id.setting_agreement_text)
        settingOkBtn = findViewById(R.id.setting_ok_btn)
        // The checks run in high, mid, low order and the first visible image wins; if none is
        // visible, no rate is saved but RESULT_OK is still returned.
        settingOkBtn.setOnClickListener {
            if (highImg.visibility == View.VISIBLE) {
                PrefKeys.PrefStore.setRecordSampleRate(applicationContext, 44100)
            } else if (midImg.visibility == View.VISIBLE) {
                PrefKeys.PrefStore.setRecordSampleRate(applicationContext, 22050)
            } else if (lowImg.visibility == View.VISIBLE) {
                PrefKeys.PrefStore.setRecordSampleRate(applicationContext, 8000)
            }
            setResult(Activity.RESULT_OK)
            finish()
        }
        modeHighLayout = findViewById(R.id.setting_mode_high)
        // Each row handler makes its own image the only visible one, so the OK handler always
        // finds at most one image to match.
        modeHighLayout.setOnClickListener {
            highImg.visibility = View.VISIBLE
            midImg.visibility = View.INVISIBLE
            lowImg.visibility = View.INVISIBLE
        }
        modeMidLayout = findViewById(R.id.setting_mode_mid)
        modeMidLayout.setOnClickListener {
            highImg.visibility = View.INVISIBLE
            midImg.visibility = View.VISIBLE
            lowImg.visibility = View.INVISIBLE
        }
        modeLowLayout = findViewById(R.id.setting_mode_low)
        modeLowLayout.setOnClickListener {
            highImg.visibility = View.INVISIBLE
            midImg.visibility = View.INVISIBLE
            lowImg.visibility = View.VISIBLE
        }
        settingFeedBack = findViewById(R.id.setting_feedback)
        settingFeedBack.setOnClickListener {
            // Sends feedback through FeedbackSender with a fixed address and subject.
            FeedbackSender.send(this, "feedback@mail.example", "意见反馈")
        }
        // Only the matching image is made visible here; a stored rate other than these three
        // leaves all three images as the layout sets them.
        when (PrefKeys.PrefStore.getRecordSampleRate(applicationContext)) {
            44100 -> {
                highImg.visibility = View.VISIBLE
            }
            22050 -> {
                midImg.visibility = View.VISIBLE
            }
            8000 -> {
                lowImg.visibility = View.VISIBLE
            }
        }
        highText.text = resources.getString(R.string.mode_high) + "还能录制" + estimateRecordHours(44100) + "小时"
        midText.text = resources.getString(R.string.mode_mid) + "还能录制" + estimateRecordHours(22050) + "小时"
        lowText.text = resources.getString(R.string.mode_low) + "还能录制" + estimateRecordHours(8000) + "小时"
        // MyWebActivity gets the same class for both links, and the boolean isprivacy extra tells
        // it which page to show: true here, false for the agreement.
        privacy.setOnClickListener {
            startActivity(Intent(this, MyWebActivity::class.java).putExtra("isprivacy", true))
        }
        agreement.setOnClickListener {
            startActivity(Intent(this, MyWebActivity::class.java).putExtra("isprivacy", false))
        }
    }

    override fun getLayoutId() : Int = R.layout.activity_setting

    /**
     * UMPostUtils pause and resume calls are paired with the lifecycle, each made after the super
     * call.
     */
    override fun onPause() {
        super.onPause()
        UMPostUtils.onActivityPause(this)
    }

    override fun onResume() {
        super.onResume()
        UMPostUtils.onActivityResume(this)
    }
    
}
