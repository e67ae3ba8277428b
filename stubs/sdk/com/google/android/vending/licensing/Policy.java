// Stand-in for the Google Play licensing library (LVL), which can't be had here: it always refuses.
package com.google.android.vending.licensing;

/**
 * Licence policy. The app uses only the reason codes, as case labels.
 */
public interface Policy {
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
