/*
 * Keeps one app-wide banner and the list of formats for the current slot. loadBanner resets the
 * list and nextFormat, and loadNextBanner walks forward until a format yields an adapter, which is
 * then loaded. The private relay sits between that banner and the screen's listener: it passes on
 * every event but failure, and on failure it drops the banner and tries the next format. When the
 * list runs out, the screen's listener hears "No ads". showAds reuses a banner that has already
 * loaded.
 */
package com.ralnovio.reversiworld.ads;

import android.app.Activity;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.bellemex.BellemexBanner;
import com.ralnovio.reversiworld.facebook.FacebookBanner;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.Preferences;

/**
 * Chooses, loads and keeps the provider banner of the lobby. The formats come from AdConfig's
 * banner lists; each is tried in turn until one loads, and a provider is asked again only after
 * its refetch time (AdConfig.isTimeToRefetchBanner). Formats without an adapter here (Google) are
 * passed over.
 */
public class AdController {

    private static AdController instance;

    private AdBannerListener bannerListener;
    private AdBannerBase banner;
    private Activity activity;
    /**
     * Empty until the first loadBanner, so an earlier failure ends straight at "No ads".
     */
    private String[] formats = new String[0];
    /**
     * Shared by loadBanner, which resets it, and the failure path, which continues from it.
     */
    private int nextFormat;

    // Hands the current banner's events on; a failed format makes way for the next one.
    private final AdBannerListener relay = new AdBannerListener() {
        @Override
        public void onClose() {
            if (bannerListener != null) {
                bannerListener.onClose();
            }
        }

        @Override
        public void onFailedLoad(String reason) {
            // The failed banner is dropped before the next one is made, so at most one adapter is
            // registered.
            clearBanner();
            loadNextBanner();
        }

        @Override
        public void onLoaded(AdBannerBase loaded) {
            if (bannerListener != null) {
                bannerListener.onLoaded(loaded);
            }
        }

        @Override
        public void onLoading() {
            if (bannerListener != null) {
                bannerListener.onLoading();
            }
        }

        @Override
        public void onMediaStarted() {
            if (bannerListener != null) {
                bannerListener.onMediaStarted();
            }
        }
    };

    /**
     * Created lazily; synchronized so that concurrent first calls cannot make two instances.
     */
    public static synchronized AdController getInstance() {
        if (instance == null) {
            instance = new AdController();
        }
        return instance;
    }

    public void setBannerListener(AdBannerListener listener) {
        this.bannerListener = listener;
    }

    // Drops the current banner and starts on the formats of the next banner slot.
    public void loadBanner(Activity activity) {
        clearBanner();
        this.activity = activity;
        formats = AdConfig.getAllBannerFormats(activity);
        nextFormat = 0;
        loadNextBanner();
    }

    // The banner is taken off before it unregisters: its close reaches the listener, which may
    // clear again.
    public void clearBanner() {
        if (banner != null) {
            AdBannerBase old = banner;
            banner = null;
            old.unregister();
        }
    }

    public void resumeAds() {
        if (banner != null) {
            banner.resume();
        }
    }

    // A loaded banner is handed to the listener again (for a screen that comes back); with none,
    // a new one is loaded.
    public void showAds(Activity activity) {
        if (banner == null) {
            loadBanner(activity);
        } else if (banner.isLoaded() && bannerListener != null) {
            bannerListener.onLoaded(banner);
        }
    }

    private void loadNextBanner() {
        while (nextFormat < formats.length) {
            // The index moves on even when no adapter is made: for [GOOGLE, FACEBOOK] the first
            // returns null and FACEBOOK is tried.
            AdBannerBase candidate = createBanner(formats[nextFormat++]);
            if (candidate != null) {
                banner = candidate;
                // The relay is attached before refresh so that the load result cannot be missed.
                banner.setWBGBannerListener(relay);
                relay.onLoading();
                banner.refresh();
                return;
            }
        }
        // Reached only after every remaining format was tried or returned no adapter.
        if (bannerListener != null) {
            bannerListener.onFailedLoad("No ads");
        }
    }

    // The adapter for a format, or null when there is none or its provider was asked too lately.
    private AdBannerBase createBanner(String format) {
        // Both Bellemex formats use the panorama sid; xlarge screens get size 2, all others 1.
        if (format.equals(AdConfig.BELLEMEX) || format.equals(AdConfig.BELLEMEX_PANORAMA)) {
            if (AdConfig.isTimeToRefetchBanner(activity, Preferences.WS_AD_BANNER_REFRESH)) {
                return new BellemexBanner(activity, AdConfig.getBellemexSid(activity, AdConfig.BELLEMEX_PANORAMA),
                        AppUtils.isXLargeScreen(activity) ? 2 : 1);
            }
        } else if (format.equals(AdConfig.FACEBOOK)) {
            if (AdConfig.isTimeToRefetchBanner(activity, Preferences.FB_AD_BANNER_REFRESH)) {
                return new FacebookBanner(activity, activity.getString(R.string.fb_banner_placement_id),
                        AppUtils.isXLargeScreen(activity), activity.getResources().getDisplayMetrics());
            }
        }
        return null;
    }
}
