// Stand-in for the Google Play licensing library (LVL), which can't be had here: it always refuses.
package com.google.android.vending.licensing;

/**
 * Accepts the salt, package name and device id the app passes, and keeps none of them.
 */
public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
