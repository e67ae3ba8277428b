// Stand-in for the Google Play licensing library (LVL), which can't be had here: it always refuses.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Licence checker with no licence server behind it. Every check is refused with
 * Policy.NOT_LICENSED, posted to the main looper. The context, policy and key are ignored, so
 * nothing can make it allow.
 */
public class LicenseChecker {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Called on the main looper; the real LVL calls back from a background thread.
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }
}
