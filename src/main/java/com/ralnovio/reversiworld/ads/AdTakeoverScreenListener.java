/*
 * Tells a screen that its takeover loaded, failed with a reason, or closed.
 */
package com.ralnovio.reversiworld.ads;

/**
 * The screen's side of a takeover: loaded, failed (with a reason) and closed.
 */
public interface AdTakeoverScreenListener {

    void onLoaded(AdInterstitialBase ad);

    void onError(String error);

    void onClose();
}
