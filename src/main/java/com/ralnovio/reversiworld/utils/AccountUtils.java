/*
 * Both checks hand the email straight to AppUtils' domain-suffix tests, so a null email is neither
 * admin nor guest.
 */
package com.ralnovio.reversiworld.utils;

// The account kinds the preference screens are chosen by, in AppUtils' email rules.
public class AccountUtils {

    public static boolean isAdminAccount(String email) {
        return AppUtils.isUnlimitedAccount(email);
    }

    public static boolean isGuestAccount(String email) {
        return AppUtils.isGuest(email);
    }
}
