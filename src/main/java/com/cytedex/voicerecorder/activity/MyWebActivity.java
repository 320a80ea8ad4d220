/*
 * Shows either the privacy policy or the user agreement in a WebView, chosen by the boolean intent
 * extra "isprivacy". The title text is set to match, and the back image closes the screen.
 */
package com.cytedex.voicerecorder.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytedex.voicerecorder.R;
import com.cytedex.voicerecorder.base.BaseActivity;

public class MyWebActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_my_web;
    }

    @Override
    protected void initViews() {
        // If the extra is missing, the value defaults to true, so the privacy policy is shown
        // unless the caller passes false.
        boolean isPrivacy = getIntent().getBooleanExtra("isprivacy", true);
        ImageView myWebBack = findViewById(R.id.my_web_back);
        WebView myPrivacyWebview = findViewById(R.id.my_privacy_webview);
        TextView title = findViewById(R.id.title);
        myWebBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // These settings are applied before either loadUrl call, so both pages load with password
        // saving, file access and JavaScript turned off.
        myPrivacyWebview.getSettings().setSavePassword(false);
        myPrivacyWebview.getSettings().setAllowFileAccess(false);
        myPrivacyWebview.getSettings().setJavaScriptEnabled(false);
        if (isPrivacy){
            title.setText(getString(R.string.privacy_policy_title));
            myPrivacyWebview.loadUrl("https://policies.example/voice-recorder-privacy-policy");
        }else {
            title.setText(getString(R.string.user_agreement_title));
            myPrivacyWebview.loadUrl("https://policies.example/voice-recorder-terms-conditions");
        }
    }
}
