/*
 * Creates a Bellemex panorama banner of size 1 that starts loading on construction; close simply
 * unregisters it.
 */
package com.ralnovio.reversiworld.ads;

import android.app.Activity;

import com.ralnovio.reversiworld.bellemex.BellemexBanner;

/**
 * The lobby's own standing banner: a Bellemex panorama, one unit high, shown whenever no provider
 * banner is up. It starts loading when it is made.
 */
public class WbgBannerAd extends BellemexBanner {

    public WbgBannerAd(Activity activity) {
        super(activity, AdConfig.getBellemexSid(activity, AdConfig.BELLEMEX_PANORAMA), 1);
        // Starts loading in the constructor, so the caller does not call refresh.
        refresh();
    }

    // Closes the playing ad and takes it off the screen.
    public void close() {
        unregister();
    }
}
