/*
 * Stores the push registration id in the default preferences and reports it to the server through
 * AccountService.updateRegistrationId, with the stored email and password. register updates the
 * server only when asked, while unregister always sends "0". Only a registering request whose
 * reply is "1" sets GCMRegistrar's registered-on-server flag, and unregister clears that flag at
 * once.
 */
package com.ralnovio.reversiworld.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;

/**
 * Keeps the push registration id in the preference "registration_id" and on the server, for the
 * logged-in account. GCMRegistrar's registered-on-server flag follows the server's "1" reply.
 */
public class GcmRegistrationHelper {

    // Stores the id; with updateServer, also sends it to the server.
    public static void register(Context context, String registrationId, boolean updateServer) {
        // Stored before sending, so the id is kept locally even when no account is logged in or
        // the request fails.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("registration_id", registrationId).commit();
        if (updateServer) {
            sendToServer(context, registrationId, true);
        }
    }

    // Clears the id, here and on the server ("0").
    public static void unregister(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("registration_id", "").commit();
        // Cleared locally before the server request. Passing false for registered below keeps its
        // reply from setting the flag again.
        GCMRegistrar.setRegisteredOnServer(context, false);
        sendToServer(context, "0", false);
    }

    private static void sendToServer(final Context context, String registrationId, final boolean registered) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String email = prefs.getString("email", "");
        // With no stored email, nothing is sent and the flag is left unchanged.
        if (email.length() == 0) {
            return;
        }
        AccountService.updateRegistrationId(context, email, prefs.getString("password", ""), registrationId,
                new ResponseCallback() {
                    @Override
                    public void onError(ServerError error) {
                        // Not on the server: the flag stays as it is.
                    }

                    @Override
                    public void onResponse(String reply) {
                        // Any other reply, such as "0", leaves the flag as it was.
                        if (registered && reply.equals("1")) {
                            GCMRegistrar.setRegisteredOnServer(context, true);
                        }
                    }
                });
    }
}
