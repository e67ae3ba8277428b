// Stand-in for the Google Play licensing library (LVL), which can't be had here: it always refuses.
package com.google.android.vending.licensing;

/**
 * Result of a licence check. The stand-in checker only ever calls dontAllow.
 */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
