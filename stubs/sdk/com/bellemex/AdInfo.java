// Stand-in for the Bellemex ad SDK, which can't be had here: it shows a plain "Ad" placeholder.
package com.bellemex;

/**
 * Only the nested AdType is used by the app.
 */
public class AdInfo {

    public enum AdType {
        DISPLAY
    }

    private AdInfo() {
    }
}
