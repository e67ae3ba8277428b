/*
 * Lets a takeover adapter report a loaded ad, a failed load with its reason, or a close.
 */
package com.ralnovio.reversiworld.ads;

/**
 * What a takeover adapter reports: a loaded ad, a failed load, and the ad closing.
 */
public interface AdTakeoverListener {

    void onAdLoaded(AdInterstitialBase ad);

    void onAdFailed(String reason);

    void onAdClosed();
}
