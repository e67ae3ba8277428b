// Stand-in for the Google Cloud Messaging client library (gcm.jar), which can't be had here.
package com.google.android.gcm;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Registration state. Only the server-side flag is used by the app; it lives in the app's
 * default SharedPreferences under "gcm_registered_on_server".
 */
public final class GCMRegistrar {

    static final String PREF_ON_SERVER = "gcm_registered_on_server";

    private GCMRegistrar() {
    }

    public static boolean isRegisteredOnServer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_ON_SERVER, flag).commit();
    }
}
