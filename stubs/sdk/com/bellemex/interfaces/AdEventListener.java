// Stand-in for the Bellemex ad SDK, which can't be had here: it shows a plain "Ad" placeholder.
package com.bellemex.interfaces;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.PrefetchStatus;

public interface AdEventListener {

    void onAdLoading(AdSpace adSpace);

    void onPrefetchAd(AdSpace adSpace, PrefetchStatus status);

    void onAdLoaded(AdSpace adSpace, AdInfo.AdType type);

    void onNoAdRecieved(AdSpace adSpace);

    void onAdPresenting(AdSpace adSpace, boolean flag, AdInfo.AdType type);

    void onAdPresented(AdSpace adSpace, boolean flag, AdInfo.AdType type);

    void onAdClosing(AdSpace adSpace, AdInfo.AdType type);

    void onAdClosed(AdSpace adSpace, AdInfo.AdType type);

    void onAdDismissing(AdSpace adSpace, boolean flag, AdInfo.AdType type);

    void onAdDismissed(AdSpace adSpace, boolean flag, AdInfo.AdType type);
}
