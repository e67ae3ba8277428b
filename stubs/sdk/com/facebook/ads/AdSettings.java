// Stand-in for the Facebook Audience Network SDK, which can't be had here: it shows a plain "Ad" placeholder.
package com.facebook.ads;

public final class AdSettings {

    private AdSettings() {
    }

    /**
     * Accepted and ignored: the stand-in serves the same placeholder to every device.
     */
    public static void addTestDevice(String deviceIdHash) {
    }
}
