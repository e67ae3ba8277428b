// Stand-in for the Google Cloud Messaging client library (gcm.jar), which can't be had here.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Hands every GCM broadcast it receives to the app's "<package>.GCMIntentService".
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GCMBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        try {
            // Started without a wake lock, unlike gcm.jar, which holds one until the service has
            // handled the intent.
            context.startService(serviceIntent);
        } catch (IllegalStateException e) {
            // Android 8+ refuses background service starts; the message is dropped.
            Log.w(TAG, "Could not start GCMIntentService", e);
        }
    }
}
