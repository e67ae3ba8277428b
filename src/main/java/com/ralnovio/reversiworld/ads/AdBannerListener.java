/*
 * Adapters report through this listener; the onAd* bridges exist only for close, load and failure.
 * onLoading and onMediaStarted have no bridge and are called directly.
 */
package com.ralnovio.reversiworld.ads;

/**
 * Receives a banner's load events. The adapters report through the onAd* methods, which hand
 * each event to its on* counterpart.
 */
public abstract class AdBannerListener {

    public abstract void onClose();

    public abstract void onFailedLoad(String reason);

    public abstract void onLoaded(AdBannerBase banner);

    public abstract void onLoading();

    public abstract void onMediaStarted();

    public void onAdClosed() {
        onClose();
    }

    public void onAdLoaded(AdBannerBase banner) {
        onLoaded(banner);
    }

    public void onAdFailed(String reason) {
        onFailedLoad(reason);
    }
}
