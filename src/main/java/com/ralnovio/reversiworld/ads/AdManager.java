/*
 * Keeps one app-wide creator of full-screen ads. init arms a flag that the next createTakeover
 * reads and clears, whatever that call returns. That call asks AdConfig whether an ad is due, then
 * walks the slot's formats in order. The first format with an adapter moves the slot on, gets the
 * screen listener and starts loading.
 */
package com.ralnovio.reversiworld.ads;

import static com.ralnovio.reversiworld.AppConstants.LOGGING_ENABLED;

import android.app.Activity;
import android.util.Log;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.bellemex.BellemexInterstitial;
import com.ralnovio.reversiworld.facebook.FacebookInterstitial;

/**
 * Creates the takeover (full-screen) ads. init arms one creation; createTakeover then asks
 * AdConfig whether it is time for a full-screen ad, takes the first format of the current slot
 * that has an adapter, advances the slot and starts the ad loading. reset disarms.
 */
public class AdManager {

    private static final String TAG = "AdManager";

    private static AdManager instance;

    /**
     * True from init until the next createTakeover, which passes it to AdConfig as the first-call
     * flag.
     */
    private boolean firstCall = false;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        firstCall = true;
    }

    public void reset() {
        firstCall = false;
    }

    /**
     * Returns null when it is not time for an ad or no format of the slot has an adapter.
     */
    public AdInterstitialBase createTakeover(Activity activity, AdTakeoverScreenListener listener, boolean displayAfter) {
        // Read and cleared before the timing check, so an armed flag is used up even when no ad is
        // due.
        boolean isFirstCall = firstCall;
        firstCall = false;
        if (!AdConfig.isTimeToShowFullscreenAd(activity, isFirstCall)) {
            return null;
        }
        for (String format : AdConfig.getAllAdFormats(activity)) {
            AdInterstitialBase takeover = null;
            if (format.equals(AdConfig.FACEBOOK_INTERSTITIAL)) {
                takeover = new FacebookInterstitial(activity, activity.getString(R.string.fan_interstitial_placement_id));
            } else if (AdConfig.getBellemexSid(activity, format) != null && !format.equals(AdConfig.BELLEMEX_PANORAMA)) {
                takeover = new BellemexInterstitial(activity, AdConfig.getBellemexSid(activity, format));
            }
            if (takeover != null) {
                if (LOGGING_ENABLED) {
                    Log.d(TAG, "takeover " + format);
                }
                // The slot moves on only when an adapter was made; a slot with no adapter leaves
                // it unchanged.
                AdConfig.incrementAdFormatIndex(activity);
                takeover.setAdListener(listener);
                // Only starts loading. The screen hears the result through the listener and
                // decides when to call show.
                takeover.refresh();
                return takeover;
            }
        }
        return null;
    }
}
