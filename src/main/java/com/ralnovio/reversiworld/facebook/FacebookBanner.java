/*
 * Adapts an Audience Network AdView to AdBannerBase. The constructor chooses the 50 or 90 height
 * size, converts that height to pixels with the display density and installs an AdListener. That
 * listener sets adLoaded and forwards loads and errors to the AdBannerListener. refresh requests a
 * new ad with loadAd, and setAdViewToRoot hands the view and its pixel height to AdLayoutHelper.
 * unregister, also reached through destroy, detaches and destroys the view.
 */
package com.ralnovio.reversiworld.facebook;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.ralnovio.reversiworld.AppConstants;
import com.ralnovio.reversiworld.ads.AdBannerBase;
import com.ralnovio.reversiworld.ads.AdBannerListener;
import com.ralnovio.reversiworld.ads.AdLayoutHelper;

public class FacebookBanner extends AdBannerBase {

    private static final String TAG = FacebookBanner.class.getSimpleName();
    /**
     * True after onAdLoaded; false after an error or a click. unregister does not reset it.
     */
    protected boolean adLoaded;
    private AdView adView;
    private int bannerHeight;
    private AdBannerListener listener;

    public FacebookBanner(Context context, String bannerUnitId, boolean useLargeBanner, DisplayMetrics displayMetrics) {
        super(context);
        // Starts as a dp value matching the chosen AdSize. For example, a large banner at density
        // 2.0 becomes 90 * 2.0 = 180 px, and a standard one at 1.5 becomes 75 px, with the int
        // cast dropping any fraction.
        this.bannerHeight = 50;
        if (useLargeBanner) {
            this.bannerHeight = 90;
            this.adView = new AdView(context, bannerUnitId, AdSize.BANNER_HEIGHT_90);
        } else {
            this.adView = new AdView(context, bannerUnitId, AdSize.BANNER_HEIGHT_50);
        }
        // Convert the banner height from dp to pixels
        this.bannerHeight = (int) (this.bannerHeight * displayMetrics.density);
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, AdError error) {
                if (AppConstants.LOGGING_ENABLED) {
                    Log.d(TAG, "onError");
                }
                // An error clears the flag and reports an empty message to the listener, if one is
                // set.
                adLoaded = false;
                if (listener != null) {
                    listener.onAdFailed("");
                }
            }
            @Override
            public void onAdLoaded(Ad ad) {
                if (AppConstants.LOGGING_ENABLED) {
                    Log.d(TAG, "onAdLoaded");
                }
                adLoaded = true;
                if (FacebookBanner.this.listener != null) {
                    FacebookBanner.this.listener.onAdLoaded(FacebookBanner.this);
                }
            }
            @Override
            public void onAdClicked(Ad ad) {
                // A click clears the flag without telling the listener, so isLoaded stays false
                // until a later onAdLoaded.
                adLoaded = false;
            }
            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
    }

    @Override
    public boolean isLoaded() {
        return this.adLoaded;
    }

    @Override
    public void setWBGBannerListener(AdBannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        unregister();
    }

    @Override
    public void pause() {
    }

    @Override
    public void refresh() {
        if (AppConstants.LOGGING_ENABLED) {
            Log.d(TAG, "refresh");
        }
        if (this.adView != null) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(TAG, "loadAd");
            }
            // Each call starts a new request. After unregister adView is null and this does
            // nothing.
            this.adView.loadAd();
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void unregister() {
        if (this.adView != null) {
            // The cast assumes the parent is a FrameLayout; any other parent type throws
            // ClassCastException here.
            FrameLayout parent = (FrameLayout) this.adView.getParent();
            if (parent != null) {
                parent.removeView(this.adView);
            }
            this.adView.setAdListener(null);
            this.adView.destroyDrawingCache();
            this.adView.destroy();
        }
        this.listener = null;
        // The view and listener are gone, so this instance cannot be used again.
        this.adView = null;
    }

    @Override
    public void setAdViewToRoot(FrameLayout root) {
        // Passes the pixel height computed in the constructor, not the dp value.
        AdLayoutHelper.attachBanner(root, this.adView, this.bannerHeight);
    }
}
