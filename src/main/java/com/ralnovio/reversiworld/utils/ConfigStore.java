/*
 * Parses the reply line by line into one preferences editor and commits once, so a reply's
 * settings and the download time are written together. Each key gets the type of the list that
 * holds it, and a key in no list is stored as a string.
 */
package com.ralnovio.reversiworld.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * Stores the server's configuration reply in the default preferences, where the callers read it
 * back. The reply has one "key=value" line a setting; booleans come as "1" or "0", and each key
 * is stored with the type its readers use.
 */
public class ConfigStore {

    /**
     * Moving a key between these lists changes the type it is stored under; reading it with the
     * old getter then throws ClassCastException.
     */
    private static final List<String> INT_KEYS = Arrays.asList("account_verification_min", "config_refresh_min",
            "android_new_app", "banner_fetch_sec", "fullscreen_fetch_sec", "delay_frequency",
            "ws_country_ad_frequency", "other_country_ad_frequency", "ws_country_force_display_min",
            "other_country_force_display_min", "nick_change_days", "previous_opponent_days", "delay_duration");
    private static final List<String> FLOAT_KEYS = Arrays.asList("android_transition_sec");
    private static final List<String> BOOLEAN_KEYS = Arrays.asList("blocked", "android_hundredgames",
            "android_removedelay", "android_pairstats", "android_premium", "ws_test_mode", "allow_http",
            "enable_encryption", "premiumAppGameListAfterSubmit", "chat");

    public static void saveConfig(Context context, String reply) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String line : reply.split("\n")) {
            int separator = line.indexOf('=');
            // A line with no '=' or with '=' first has no key and is skipped.
            if (separator <= 0) {
                continue;
            }
            String key = line.substring(0, separator).trim();
            // Only the first '=' splits the line, so "a=b=c" stores "b=c" under a.
            String value = line.substring(separator + 1).trim();
            try {
                if (INT_KEYS.contains(key)) {
                    edit.putInt(key, Integer.parseInt(value));
                } else if (FLOAT_KEYS.contains(key)) {
                    edit.putFloat(key, Float.parseFloat(value));
                } else if (BOOLEAN_KEYS.contains(key)) {
                    // Any value but exactly "1", such as "true" or "0", stores false.
                    edit.putBoolean(key, value.equals("1"));
                } else {
                    edit.putString(key, value);
                }
            } catch (NumberFormatException e) {
                // A malformed number leaves the stored value as it was.
            }
        }
        // Milliseconds since the epoch, written even when no line parsed.
        edit.putLong("latestConfigurationDownload", System.currentTimeMillis());
        edit.commit();
    }

    public static void saveSession(Context context, String reply) {
        saveConfig(context, reply);
    }
}
