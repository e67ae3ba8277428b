// Stand-in for the Google Play licensing library (LVL), which can't be had here: it always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Accepts the arguments the app passes. It caches no licence response, so it can never allow.
 */
public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
