// Stand-in for the Google Play licensing library (LVL), which can't be had here: it always refuses.
package com.google.android.vending.licensing;

/**
 * Marker type for the obfuscator handed to a policy. Nothing is stored, so nothing is obfuscated.
 */
public interface Obfuscator {
}
