/*
 * Races a takeover ad against a fixed timer. The screen finishes when the timer expires or when
 * the ad is closed, whichever comes first; if the ad fails, the timer alone closes the screen. The
 * ad is attached only if it loads while the screen is still open. On destroy the pending timer is
 * removed, the ad is destroyed and the AdManager singleton is reset.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.ads.AdConfig;
import com.ralnovio.reversiworld.ads.AdTakeoverScreenListener;
import com.ralnovio.reversiworld.ads.AdInterstitialBase;
import com.ralnovio.reversiworld.ads.AdManager;

/**
 * The delay splash after a move: a takeover ad when one loads, else the plain placeholder, for
 * AdConfig's delay; then it closes. The game screen starts it only for free users without
 * removedelay (AdConfig.isTimeToShowDelay).
 */
public class AdSplashActivity extends Activity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdInterstitialBase takeover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adsplash);

        final RelativeLayout root = (RelativeLayout) findViewById(R.id.adsplash);
        AdManager.getInstance().init(this);
        takeover = AdManager.getInstance().createTakeover(this, new AdTakeoverScreenListener() {
            @Override
            public void onLoaded(AdInterstitialBase ad) {
                if (!isFinishing()) {
                    ad.attachTo(root, AdSplashActivity.this);
                    ad.show();
                }
            }

            @Override
            public void onError(String error) {
            }

            @Override
            public void onClose() {
                finish();
            }
        }, true);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, AdConfig.getDelaySeconds(this) * 1000L);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending runnable, so the timed finish cannot run on a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (takeover != null) {
            takeover.destroy();
            takeover = null;
        }
        AdManager.getInstance().reset();
        super.onDestroy();
    }
}
