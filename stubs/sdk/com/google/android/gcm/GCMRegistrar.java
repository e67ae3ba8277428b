// Stand-in for the Google Cloud Messaging client library (gcm.jar), which can't be had here.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Registration with GCM, and the registered-on-server flag, which lives in the app's default
 * SharedPreferences under "gcm_registered_on_server".
 */
public final class GCMRegistrar {

    static final String PREF_ON_SERVER = "gcm_registered_on_server";
    static final String PREF_DEVICE = "device_id";

    private GCMRegistrar() {
    }

    /**
     * Registers this device under the sender ids, as GCM answers: the id (the sender ids and an id
     * this device keeps in GCM's own preferences) comes as the REGISTRATION broadcast, which the
     * app's GCMBroadcastReceiver hands to its GCMIntentService.
     */
    public static void register(Context context, String... senderIds) {
        SharedPreferences gcm = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
        if (!gcm.contains(PREF_DEVICE)) {
            gcm.edit().putString(PREF_DEVICE, UUID.randomUUID().toString()).commit();
        }
        // gcm.jar gets the id from GCM's servers; here senders "1" and "2" give "1,2:" plus the
        // saved UUID.
        String registrationId = String.join(",", senderIds) + ":" + gcm.getString(PREF_DEVICE, "");
        context.sendBroadcast(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .addCategory(context.getPackageName()).setPackage(context.getPackageName())
                .putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId));
    }

    /**
     * Never expires, whereas gcm.jar also stores an expiry time and reports false after it.
     */
    public static boolean isRegisteredOnServer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_ON_SERVER, flag).commit();
    }
}
