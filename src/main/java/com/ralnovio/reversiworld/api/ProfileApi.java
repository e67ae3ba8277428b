/*
 * Sends the profile fields in one request to a script under binPathPrefix, never over plain http,
 * with the reply passed to the callback on the main thread. Values go unchanged, and a null one is
 * sent empty.
 */
package com.ralnovio.reversiworld.api;

import android.app.Activity;

import static com.ralnovio.reversiworld.api.ServerConstants.*;

/**
 * The profile request: birth year, postal code, city and gender ("M"/"F") travel as p1..p4 of
 * UpdateUser, with the email and password.
 */
public class ProfileApi {

    public static void updateProfile(Activity activity, String email, String password, String birthYear,
                                     String postalCode, String city, String gender, ResponseCallback callback) {
        ServerRequest.send(ServerRequest.frontEndUrl(activity, binPathPrefix + updateUserScript, false), callback,
                emailParam, email, passwordParam, password, param1, birthYear, param2, postalCode, param3, city,
                param4, gender);
    }
}
