/*
 * Adapts an Audience Network InterstitialAd to AdInterstitialBase and starts the first load in its
 * constructor. A failed load is retried up to MAX_RETRIES times before the AdTakeoverListener
 * hears onAdFailed, and a successful load sets loaded and notifies the listener. A dismissal
 * clears loaded, then either starts a reload or reports onAdClosed, depending on reloadPending.
 * show displays only when both the loaded flag and the SDK's isAdLoaded agree. unregister, also
 * reached through destroy, detaches the listener and releases the ad.
 */
package com.ralnovio.reversiworld.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ralnovio.reversiworld.AppConstants;
import com.ralnovio.reversiworld.ads.AdInterstitialBase;
import com.ralnovio.reversiworld.ads.AdTakeoverListener;

public class FacebookInterstitial extends AdInterstitialBase {
    protected static final String TAG = "AdFANInterstitial";
    /**
     * retryCount only grows, so at most three automatic retries happen over the object's whole
     * life. For example, with three earlier failures the fourth error goes straight to onAdFailed.
     */
    private static final int MAX_RETRIES = 3;
    private boolean loaded = false;
    private InterstitialAd interstitialAd;
    /**
     * Starts true and is cleared by any successful load, or by the reload it triggers on
     * dismissal.
     */
    private boolean reloadPending = true;
    private int retryCount = 0;
    private AdTakeoverListener takeoverListener = null;

    public FacebookInterstitial(Context context, String adUnit) {
        super(context);
        this.interstitialAd = new InterstitialAd(context, adUnit);
        this.interstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                if (AppConstants.LOGGING_ENABLED) {
                    Log.d(TAG, error.getErrorMessage());
                    Log.d(TAG, "" + error.getErrorCode());
                }
                loaded = false;
                // Retry a limited number of times before reporting failure
                if (retryCount < MAX_RETRIES) {
                    retryCount++;
                    // The retry is issued at once from inside the error callback, with no delay.
                    interstitialAd.loadAd();
                } else if (takeoverListener != null) {
                    takeoverListener.onAdFailed("No ads");
                }
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (takeoverListener != null && loaded) {
                    Log.d(TAG, "onInterstitialDismissed");
                }
                // The shown ad is used up.
                loaded = false;
                // onAdLoaded clears reloadPending, so this reload branch runs only when a
                // dismissal arrives before any load has succeeded. In that case the listener is
                // not told about the close.
                if (reloadPending) {
                    reloadPending = false;
                    interstitialAd.loadAd();
                } else if (takeoverListener != null) {
                    takeoverListener.onAdClosed();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (AppConstants.LOGGING_ENABLED) {
                    Log.d(TAG, "onAdLoaded");
                }
                loaded = true;
                // After a load succeeds, every later dismissal takes the onAdClosed branch instead
                // of reloading on its own.
                reloadPending = false;
                if (takeoverListener != null) {
                    if (AppConstants.LOGGING_ENABLED) {
                        Log.d(TAG, "wbgAdTakeoverListener");
                    }
                    takeoverListener.onAdLoaded(FacebookInterstitial.this);
                } else if (AppConstants.LOGGING_ENABLED) {
                    Log.d(TAG, "no wbgAdTakeoverListener");
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        // The load starts here, before any listener can be set, so an early onAdLoaded reaches no
        // one but still sets loaded.
        this.interstitialAd.loadAd();
    }

    @Override
    public boolean isLoaded() {
        // loaded is set by a successful load and cleared by a dismissal or a failed load; show()
        // also checks the SDK's own isAdLoaded.
        if (this.loaded) {
            return true;
        }
        return false;
    }

    @Override
    public void setAdListener(AdTakeoverListener listener) {
        this.takeoverListener = listener;
    }

    @Override
    public void pause() {
    }

    @Override
    public void refresh() {
        if (this.interstitialAd != null) {
            Log.d(TAG, "Facebook loadAd");
            // Loads only when the SDK holds no ad. Neither retryCount nor loaded is touched here.
            if (!this.interstitialAd.isAdLoaded()) {
                this.interstitialAd.loadAd();
            }
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void show() {
        // Both flags must agree. For example, after a dismissal loaded is false, so nothing shows
        // until the next onAdLoaded.
        if (isLoaded()) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "Show Facebook AD");
            }
            if (this.interstitialAd.isAdLoaded()) {
                this.interstitialAd.show();
            }
        }
    }

    @Override
    public void unregister() {
        if (this.interstitialAd != null) {
            this.interstitialAd.setAdListener(null);
            this.interstitialAd.destroy();
        }
        this.takeoverListener = null;
        // With the ad nulled, this instance cannot load or show again.
        this.interstitialAd = null;
    }

    /**
     * Does nothing, because Audience Network interstitials are displayed through show() rather
     * than attached to a layout.
     */
    @Override
    public void setAdViewToRoot(RelativeLayout root, Activity activity) {
    }

    @Override
    public void destroy() {
        unregister();
    }
}
