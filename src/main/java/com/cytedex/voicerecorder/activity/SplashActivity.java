/*
 * Shows a splash screen that waits for the ad SDK to report initialization, sets up a splash ad
 * view and then opens MainActivity. On first launch a policy dialog must be accepted before
 * polling starts. Leaving is gated by readyToNavigate. The lifecycle, the ad listener and the poll
 * timeout all call tryGoToMain, and only a call that finds the flag already set leaves the screen.
 * So leaving needs both a resumed activity and an ad outcome or timeout.
 */
package com.cytedex.voicerecorder.activity;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.zenvivel.toutiaolibrary.TTManagerHolder;
import com.zenvivel.umlibrary.UMPostUtils;
import com.cytedex.voicerecorder.R;
import com.cytedex.voicerecorder.MyApplication;
import com.cytedex.voicerecorder.base.BaseActivity;

import app.audio.AdAvailability;
import app.audio.PrefKeys;

import dialog.PolicyDialog;

import util.ChannelUtil;

import ads.AdSource;
import ads.AdManager;

import splash.SplashAdListener;
import splash.SplashAdView;

public class SplashActivity extends BaseActivity {
    private FrameLayout adContainer;
    private SplashAdView adView;
    private boolean pollingStarted = false;
    /**
     * Set by onResume or by a first tryGoToMain call and cleared by onPause; a tryGoToMain call
     * that finds it true navigates.
     */
    private boolean readyToNavigate = false;
    /**
     * False when the launching intent carries isIcon=false; the splash then just finishes instead
     * of opening MainActivity.
     */
    private boolean isIconLaunch = true;
    private Handler handler = new Handler();
    private Runnable initPollTask = null;
    /**
     * Counts failed polls. With the 500 ms delay, polling gives up after the first check plus five
     * retries, about 3 seconds after it starts.
     */
    private int retryCount = 0;

    private void createInitPollTask() {
        if (initPollTask == null) {
            initPollTask = new Runnable() {
                @Override
                public void run() {
                    // Once init succeeds the poll stops rescheduling itself, and navigation then
                    // comes only from the listener callbacks or onResume.
                    if (TTManagerHolder.getInitSuccess()) {
                        AdAvailability adAvailability = AdAvailability.INSTANCE;
                        boolean isSplashAdOn = adAvailability.hasSplashAd(getApplicationContext());
                        if (!isSplashAdOn) {
                            Log.e("SplashActivity", "SplashActivity IS OFF");
                        }
                        // With splash ads off the configs are null and the view is disabled
                        // instead.
                        AdSource[] configs = isSplashAdOn ? adAvailability.getSplashAdConfigs(getApplicationContext()) : null;
                        adView.setDisabled(!isSplashAdOn);
                        adView.setConfigs(configs);
                        AdManager.Companion.getInstance().getAdSdk().getSplashHost().reset();
                    } else {
                        // Give up waiting for the ad SDK after a few retries
                        if (retryCount >= 5) {
                            // Setting the flag first makes the next call navigate at once, even
                            // while the activity is paused.
                            readyToNavigate = true;
                            tryGoToMain();
                            return;
                        }
                        retryCount++;
                        handler.postDelayed(initPollTask, 500L);
                    }
                }
            };
        }
    }

    private void tryGoToMain() {
        // Two-step handshake in which the first caller only arms the flag. For example, onResume
        // arms it and a later onSuccess navigates; if onAdClosed arrives while paused, it arms the
        // flag and the next onResume navigates.
        if (readyToNavigate) {
            if (isIconLaunch) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.putExtra("isSplash", true);
                startActivity(intent);
            }
            finish();
        } else {
            readyToNavigate = true;
        }
    }

    @Override
    public int getLayoutId() {
        return 2131427362;
    }

    @Override
    protected void initViews() {
        isIconLaunch = getIntent().getBooleanExtra("isIcon", true);
        adContainer = findViewById(R.id.container);
        createInitPollTask();
        // The unit id depends on the app's distribution channel, matched case-insensitively.
        String unitId = ChannelUtil.getChannel(getApplicationContext()).equalsIgnoreCase("huawei") ? "YOUR_HUAWEI_UNIT_ID" : "YOUR_UNIT_ID";
        // Every listener callback except onShow feeds the navigation handshake, so a click on the
        // ad also ends the splash.
        adView = new SplashAdView(this)
                .setUnitId(unitId)
                .setAppId("YOUR_APP_ID")
                .setAdStyle(2)
                .setSkipEnabled(false)
                .setContainer(adContainer)
                .setListener(new SplashAdListener() {
                    @Override
                    public void onAdFailed() {
                        tryGoToMain();
                    }

                    @Override
                    public void onAdClosed() {
                        tryGoToMain();
                    }

                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onClick() {
                        tryGoToMain();
                    }

                    @Override
                    public void onSuccess() {
                        tryGoToMain();
                    }
                });
        AdManager.Companion.getInstance().getAdSdk().getSplashHost().register(adView);
        // On first launch, polling waits for the user to agree; declining leaves the splash
        // waiting with no poll or timeout running.
        if (PrefKeys.PrefStore.isFirstLaunch(this)) {
            PolicyDialog policyDialog = new PolicyDialog(this, getString(2131755213));
            policyDialog.setListener(new PolicyDialog.Listener() {
                @Override
                public void onDecline() {
                }

                @Override
                public void onAgree() {
                    // Consent is recorded and the first-launch flag cleared before the ad SDKs are
                    // initialized and polling begins.
                    UMPostUtils.INSTANCE.submitPolicyGrant(getApplicationContext(), true);
                    PrefKeys.PrefStore.setFirstLaunch(getApplicationContext(), false);
                    ((MyApplication) getApplication()).initAdSdks();
                    startPolling();
                }
            });
            policyDialog.show();
            return;
        }
        startPolling();
    }

    private void startPolling() {
        // Guarded so the poll chain starts at most once, even if both paths reach here.
        if (!pollingStarted) {
            pollingStarted = true;
            handler.postDelayed(initPollTask, 500L);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing Back keeps the user on the splash.
        return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        UMPostUtils.INSTANCE.onActivityPause(this);
        // Clearing the flag on pause means an ad callback in the background only re-arms it
        // instead of navigating.
        readyToNavigate = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMPostUtils.INSTANCE.onActivityResume(this);
        // An ad outcome that arrived while paused left the flag set, so navigate now; otherwise
        // arm the flag for the next callback.
        if (readyToNavigate) {
            tryGoToMain();
        }
        readyToNavigate = true;
    }
}
