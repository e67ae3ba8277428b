/*
 * Picks which ad formats, ad unit ids and ad timings apply on this device, using settings held in
 * the default SharedPreferences. Formats are kept as colon-separated lists in numbered slots. A
 * "locale" country code is checked against configurable country lists to decide whether the two
 * Bellemex formats, the other formats, or both may pass. Rotation state lives in preferences
 * between calls: "banner_counter" and "other_formats_counter" select slots, and "ws_formats" is
 * rotated on each read. Fullscreen timing combines a refetch gate, a force-display interval and a
 * frequency counter, and every write uses the synchronous commit().
 */
package com.ralnovio.reversiworld.ads;

import static com.ralnovio.reversiworld.AppConstants.LOGGING_ENABLED;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Has only static members and keeps no fields of its own. All mutable state is in the default
 * SharedPreferences, so callers in any part of the app share the same counters and timestamps.
 */
public class AdConfig {

    /**
     * Log tag for debug output, which is written only when LOGGING_ENABLED is true.
     */
    private static final String TAG = "AdManagerConfig";

    /**
     * Provider names, compared case-insensitively with the "test_adprovider" preference. In the
     * banner methods they are also returned as the only list entry in test mode.
     */
    public static final String BELLEMEX = "bellemex";
    public static final String GOOGLE = "google";
    public static final String FACEBOOK = "facebook";

    /**
     * Format ids as they appear in the colon-separated preference lists. isBellemexFormat and the
     * AdMob lookups match them case-insensitively, but getBellemexSid needs an exact match.
     */
    public static final String BELLEMEX_PANORAMA = "bellemex_p";
    public static final String BELLEMEX_TAKEOVER = "bellemex_t";
    public static final String BELLEMEX_INTERSTITIAL = "bellemex_i";
    public static final String BELLEMEX_TAB_LARGE = "bellemex_tl";
    public static final String BELLEMEX_TAB_INTERSTITIAL = "bellemex_ti";
    public static final String BELLEMEX_TAB_HALFSCREEN = "bellemex_th";
    public static final String FACEBOOK_INTERSTITIAL = "facebook_i";
    public static final String GOOGLE_INTERSTITIAL = "google_i";
    public static final String GOOGLE_MEDIUM_RECT = "google_mr";

    //default formats
    private static final String BELLEMEX_FORMATS_DEFAULT = BELLEMEX_INTERSTITIAL + ":" +
            BELLEMEX_TAKEOVER;

    /**
     * Fallback for "ws_country" when that key is absent. Membership is tested with List.contains,
     * so a locale must match case exactly: "FR" matches, "fr" does not.
     */
    private static final String EU_COUNTRIES = "SE:DK:FI:FR:NO:GB:UK:DE:IS";
    /**
     * Fallback for "ws_mix_country" only. The banner mix list "ws_mix_country_banner" has an empty
     * fallback, so banner mixing is off unless it is configured.
     */
    private static final String MIX_COUNTRIES = "FR:IS";

    private static final String GOOGLE_PROVIDER = GOOGLE;

    /**
     * Returns AdMob banner ad id
     *
     * @param activity
     * @return string with admob banner ad id or null
     */
    public static String getAdmobBannerId(Activity activity, String adFormat) {

        // Stays null unless the format is google_mr or google_i, so any other format, including
        // the Bellemex ones, returns null.
        String adMobAdId = null;
        // The same "ws_test_mode" flag switches the AdMob ids and the Bellemex ids between test
        // and live units.
        boolean isTestMode = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).getBoolean("ws_test_mode", false);

        // Calling equalsIgnoreCase on the constant means a null adFormat just compares false and
        // gives null, with no exception.
        if (GOOGLE_MEDIUM_RECT.equalsIgnoreCase(adFormat) ||
                GOOGLE_INTERSTITIAL.equalsIgnoreCase(adFormat)) {

            // Both google_mr and google_i map to the same banner unit. Only the test flag switches
            // between the test resource and the live resource.
            adMobAdId = (isTestMode) ? activity.getString(R.string.admob_sid_banner_test_ad) :
                    (activity.getString(R.string.admob_sid_banner_ad));
        }
        return adMobAdId;
    }

    /**
     * Uses the same format gate as getAdmobBannerId but reads the interstitial resources. A
     * google_mr format therefore also gets an interstitial id here.
     */
    public static String getInterstitialAdId(Activity activity, String adFormat) {

        String adMobAdId = null;
        boolean isTestMode = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).getBoolean("ws_test_mode", false);

        if (GOOGLE_MEDIUM_RECT.equalsIgnoreCase(adFormat) ||
                GOOGLE_INTERSTITIAL.equalsIgnoreCase(adFormat)) {
            adMobAdId = (isTestMode) ? activity.getString(R.string.admob_sid_interstitial_test_ad) :
                    (activity.getString(R.string.admob_sid_interstitial_ad));
        }

        return adMobAdId;
    }

    /**
     * Returns whether in $country is used Bellemex
     */
    public static boolean isBellemexCountry(Context c, String country) {

        // The stored list is split fresh on each call, so a preference change applies at once. A
        // null country is never contained, so it gives false.
        if (Arrays.asList(getBellemexCountries(c)).contains(country)) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether in $country has mix Bellemex formats and banners
     */
    public static boolean isMixCountry(Context c, String country) {

        // Reads "ws_mix_country", which falls back to "FR:IS". With the defaults, isMixCountry(c,
        // "IS") is true and "SE" is false.
        if (Arrays.asList(getMixCountries(c)).contains(country)) {
            return true;
        }
        return false;
    }

    /**
     * Reads "ws_mix_country_banner", which falls back to an empty list. By default no real country
     * code counts as a banner mix country.
     */
    public static boolean isMixCountryBanner(Context c, String country) {

        if (Arrays.asList(getMixCountryBanner(c)).contains(country)) {
            return true;
        }
        return false;
    }

    /**
     * Reads slot providerNumber (1 to 4) directly and leaves "banner_counter" alone, unlike
     * getCurrentBannerFormats. An unset slot splits to a single empty string, and the filters
     * treat that entry as a non-Bellemex format.
     */
    public static String[] getBannerProviders(Context context, int providerNumber) {

        String providers;
        switch (providerNumber) {

            case 1:
                providers = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_banner_providers_1", "");
                break;

            case 2:
                providers = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_banner_providers_2", "");
                break;

            case 3:
                providers = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_banner_providers_3", "");
                break;

            case 4:
                providers = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_banner_providers_4", "");
                break;
            default:
                providers = null;
                break;
        }
        // String.split drops trailing empty strings. For example, "google_mr:facebook_i:" gives
        // [google_mr, facebook_i].
        return providers.split("\\:");
    }

    /**
     * Same splitting as the numbered slots, but taken from a single key with an empty fallback.
     */
    public static String[] getMixCountryBannerProviders(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "android_ws_mix_country_banner_providers", "").split("\\:");
    }

    /**
     * Check-and-set: the provider string itself is the preference key that holds that provider's
     * last fetch time in milliseconds. When the interval has passed, the method stores the current
     * time before returning true, so an immediate second call returns false.
     */
    public static boolean isTimeToRefetchBanner(Context context, String provider) {

        long lastTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(provider, 0);
        // Interval in seconds, 60 when "banner_fetch_sec" is missing. With no stored time,
        // lastTime is 0.
        int time = PreferenceManager.getDefaultSharedPreferences(context).getInt("banner_fetch_sec", 60);
        if (LOGGING_ENABLED) {
            Log.d(TAG, "isTimeToRefetchAdBanner " + provider + ": " + lastTime + " " + time);
        }
        boolean timeToRefreshAd = DateUtils.hasSecondsPassed(lastTime, time);
        if (timeToRefreshAd) {
            Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            edit.putLong(provider, System.currentTimeMillis());
            edit.commit();
            if (LOGGING_ENABLED) {
                Log.d(TAG, "it was Time To Refetch " + provider);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks last fetch time and sets new one
     *
     * @param c
     * @return true if it was time to refresh fullscreen ad
     */
    public static boolean isTimeToRefetchFullscreen(Context c) {

        // Same check-and-set pattern as isTimeToRefetchBanner, but with the fixed key
        // "adSplashRefresh" and the interval "fullscreen_fetch_sec" (default 60 seconds). It is
        // used as the first time gate of isTimeToShowFullscreenAd.
        long lastTime = PreferenceManager.getDefaultSharedPreferences(c).getLong("adSplashRefresh", 0);
        int time = PreferenceManager.getDefaultSharedPreferences(c).getInt("fullscreen_fetch_sec", 60);
        if (LOGGING_ENABLED) {
            Log.d(TAG, "lastTime " + lastTime);
            Log.d(TAG, "time " + time);
        }
        boolean timeToRefreshAd = DateUtils.hasSecondsPassed(lastTime, time);
        if (timeToRefreshAd) {
            Editor edit = PreferenceManager.getDefaultSharedPreferences(c).edit();
            edit.putLong("adSplashRefresh", System.currentTimeMillis());
            edit.commit();
            return true;
        }

        return false;
    }

    /**
     * Only interstitial and takeover count here, case-insensitively. Panorama and the tab formats
     * are treated as non-Bellemex by the country filters. format must not be null.
     */
    private static boolean isBellemexFormat(String format) {

        if (format.equalsIgnoreCase(BELLEMEX_INTERSTITIAL) || format.equalsIgnoreCase(BELLEMEX_TAKEOVER)) {
            return true;
        }
        return false;
    }

    /**
     * A non-empty "test_adprovider" bypasses the country filter and returns the bare provider name
     * ("bellemex", "google" or "facebook") as the only entry, not a format id.
     */
    public static String[] getAllBannerFormats(Context context) {

        // Outside test mode it filters only the current banner slot, and getCurrentBannerFormats
        // advances "banner_counter" on each call. Four calls in a row therefore walk slots 1, 2,
        // 3, 4 and then wrap. Duplicates within the slot are kept.
        List<String> formatList = new ArrayList<String>();
        String testAdProvider = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "test_adprovider", "");
        if (LOGGING_ENABLED) {

            Log.d(TAG, "getAllAdBannerFormatList testAdProvider: " + testAdProvider);
        }
        // The empty default matches none of the three names, so normal operation reaches the
        // country-filtered branch.
        if (testAdProvider.equalsIgnoreCase(BELLEMEX)) {

            formatList.add(BELLEMEX);
            if (LOGGING_ENABLED) {
                Log.d(TAG, "getAllAdBannerFormatList add: " + BELLEMEX);
            }
        }
        else if (testAdProvider.equalsIgnoreCase(GOOGLE)) {

            formatList.add(GOOGLE);
            if (LOGGING_ENABLED) {
                Log.d(TAG, "getAllAdBannerFormatList add: " + GOOGLE);
            }
        }
        else if (testAdProvider.equalsIgnoreCase(FACEBOOK)) {

            formatList.add(FACEBOOK);
            if (LOGGING_ENABLED) {
                Log.d(TAG, "getAllAdBannerFormatList add: " + FACEBOOK);
            }
        }
        else {

            // "XX" is used when no locale has been stored. It matches no default country list.
            String country = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "XX");
            if (LOGGING_ENABLED) {
                Log.d(TAG, "getBellemexMixCountryBannerProvidersList country: " + country);
            }
            boolean isWsCountry = AdConfig.isBellemexCountry(context, country);
            boolean isMixCountry = AdConfig.isMixCountryBanner(context, country);
            // This call has the side effect of moving the banner rotation to the next slot.
            String[] currentAdFormats = getCurrentBannerFormats(context);
            for (String format : currentAdFormats) {

                if (LOGGING_ENABLED) {
                    Log.d(TAG, "getCurrentAdBannerFormatList add: " + format);
                }
                // Bellemex formats pass only in Bellemex countries. Other formats pass outside
                // those countries, or in a mix country. With the defaults, "FR" is a Bellemex
                // country but the banner mix list is empty, so only Bellemex formats pass. The
                // locale default "XX" is in neither list, so only non-Bellemex formats pass.
                if ((isBellemexFormat(format) && isWsCountry) ||
                        (!isBellemexFormat(format) && (!isWsCountry || isMixCountry))) {

                    formatList.add(format);
                }
            }
        }

        return formatList.toArray(new String[formatList.size()]);
    }

    /**
     * Builds the filtered union of all four banner slots, in order from slot 1 to slot 4, without
     * touching "banner_counter". Duplicates are not removed. If google_mr is in slots 1 and 3 of a
     * non-Bellemex country, it appears twice.
     */
    public static String[] getAllBannerFormatsFromProviders(Context context) {

        List<String> formatList = new ArrayList<String>();
        String testAdProvider = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "test_adprovider", "");
        if (LOGGING_ENABLED) {

            Log.d(TAG, "getAllAdBannerFormatListBuild testAdProvider: " + testAdProvider);
        }
        if (testAdProvider.equalsIgnoreCase(BELLEMEX)) {

            formatList.add(BELLEMEX);
            if (LOGGING_ENABLED) {
                Log.d(TAG, "getAllAdBannerFormatList add: " + BELLEMEX);
            }
        }
        else if (testAdProvider.equalsIgnoreCase(GOOGLE)) {

            formatList.add(GOOGLE);
            if (LOGGING_ENABLED) {
                Log.d(TAG, "getAllAdBannerFormatList add: " + GOOGLE);
            }
        }
        else if (testAdProvider.equalsIgnoreCase(FACEBOOK)) {

            formatList.add(FACEBOOK);
            if (LOGGING_ENABLED) {
                Log.d(TAG, "getAllAdBannerFormatList add: " + FACEBOOK);
            }
        }
        else {

            String country = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "XX");
            if (LOGGING_ENABLED) {
                Log.d(TAG, "getBellemexMixCountryBannerProvidersList country: " + country);
            }
            boolean isWsCountry = AdConfig.isBellemexCountry(context, country);
            boolean isMixCountry = AdConfig.isMixCountryBanner(context, country);
            // Fixed range 1 to 4, matching the four "android_banner_providers_N" keys read by
            // getBannerProviders.
            for (int bIndex = 1; bIndex <= 4; bIndex++) {

                String[] currentAdFormats = getBannerProviders(context, bIndex);
                for (String format : currentAdFormats) {
                    if (LOGGING_ENABLED) {
                        Log.d(TAG, "getCurrentAdBannerFormatList add: " + format);
                    }
                    if ((isBellemexFormat(format) && isWsCountry) ||
                            (!isBellemexFormat(format) && (!isWsCountry || isMixCountry))) {

                        formatList.add(format);
                    }
                }
            }
        }

        return formatList.toArray(new String[formatList.size()]);
    }

    /**
     * Returns the filtered formats of the slot selected by "other_formats_counter", and does not
     * advance that counter. Unlike the banner methods, test mode here returns concrete format ids
     * such as google_i or facebook_i rather than provider names.
     */
    public static String[] getAllAdFormats(Context context) {

        List<String> formatList = new ArrayList<String>();
        String testAdProvider = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "test_adprovider", "");
        if (LOGGING_ENABLED) {

            Log.d(TAG, "getAllAdFormatList testAdProvider: " + testAdProvider);
        }
        // In test mode, getBellemexFormats still rotates the stored list as a side effect.
        if (testAdProvider.equalsIgnoreCase(BELLEMEX)) {

            String[] availableFormat = getBellemexFormats(context);
            for (String format : availableFormat) {
                if (LOGGING_ENABLED) {
                    Log.d(TAG, "ws add: " + format);
                }
                formatList.add(format);
            }
            if (LOGGING_ENABLED) {
                Log.d(TAG, "getAllAdFormatListBuild testAdProvider: " + BELLEMEX);
                AppUtils.showDebugMessage(context, "Ad: " + testAdProvider);
            }
        }
        else
            if (testAdProvider.equalsIgnoreCase(GOOGLE)) {

                // AppUtils.useMediumRectAd chooses between the two Google formats. Only one entry
                // is returned.
                formatList.add(AppUtils.useMediumRectAd(context) ? GOOGLE_MEDIUM_RECT : GOOGLE_INTERSTITIAL);
                if (LOGGING_ENABLED) {
                    Log.d(TAG, "getAllAdFormatListBuild testAdProvider: " + GOOGLE);
                    AppUtils.showDebugMessage(context, "Ad: " + testAdProvider);
                }
            }
            else
                if (testAdProvider.equalsIgnoreCase(FACEBOOK)) {

                    formatList.add(FACEBOOK_INTERSTITIAL);
                    if (LOGGING_ENABLED) {
                        Log.d(TAG, "getAllAdFormatListBuild testAdProvider: " + FACEBOOK);
                        AppUtils.showDebugMessage(context, "Ad: " + testAdProvider);
                    }
                }
                else {

                    String country = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "XX");
                    boolean isWsCountry = AdConfig.isBellemexCountry(context, country);
                    boolean isMixCountry = AdConfig.isMixCountry(context, country);
                    // Reads the slot picked by "other_formats_counter". Rotating to the next slot
                    // needs a separate call to incrementAdFormatIndex.
                    String[] currentAdFormats = getCurrentAdFormats(context);
                    for (String format : currentAdFormats) {

                        // Removes repeats within the slot while keeping first-seen order. In
                        // country "XX", "google_i:bellemex_i:google_i" yields only [google_i],
                        // because the Bellemex entry fails the country filter and the second
                        // google_i is skipped.
                        if (!formatList.contains(format)) {
                            if (LOGGING_ENABLED) {
                                Log.d(TAG, "getAllAdFormatList add: " + format);
                            }
                            // This uses isMixCountry, not the banner list. With the defaults, "FR"
                            // is in both EU_COUNTRIES and MIX_COUNTRIES, so both Bellemex and
                            // other formats pass there.
                            if ((isBellemexFormat(format) && isWsCountry) ||
                                    (!isBellemexFormat(format) && (!isWsCountry || isMixCountry))) {

                                formatList.add(format);
                            }
                        }
                    }
                }
        return formatList.toArray(new String[formatList.size()]);
    }

    /**
     * Same test-mode branches as getAllAdFormats, but the normal branch collects all ten ad-format
     * slots, and the counter is neither read nor advanced.
     */
    public static String[] getAllAdFormatsByIndex(Context context) {

        List<String> formatList = new ArrayList<String>();
        String testAdProvider = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "test_adprovider", "");
        if (LOGGING_ENABLED) {

            Log.d(TAG, "getAllAdFormatListBuild testAdProvider: " + testAdProvider);
        }
        if (testAdProvider.equalsIgnoreCase(BELLEMEX)) {

            String[] availableFormat = getBellemexFormats(context);
            for (String format : availableFormat) {
                if (LOGGING_ENABLED) {
                    Log.d(TAG, "ws add: " + format);
                }
                formatList.add(format);
            }
            if (LOGGING_ENABLED) {
                Log.d(TAG, "getAllAdFormatListBuild testAdProvider: " + BELLEMEX);
                AppUtils.showDebugMessage(context, "Ad: " + testAdProvider);
            }
        }
        else
            if (testAdProvider.equalsIgnoreCase(GOOGLE)) {

                formatList.add(AppUtils.useMediumRectAd(context) ? GOOGLE_MEDIUM_RECT : GOOGLE_INTERSTITIAL);
                if (LOGGING_ENABLED) {
                    Log.d(TAG, "getAllAdFormatListBuild testAdProvider: " + GOOGLE);
                    AppUtils.showDebugMessage(context, "Ad: " + testAdProvider);
                }
            }
            else
                if (testAdProvider.equalsIgnoreCase(FACEBOOK)) {

                    formatList.add(FACEBOOK_INTERSTITIAL);
                    if (LOGGING_ENABLED) {
                        Log.d(TAG, "getAllAdFormatListBuild testAdProvider: " + FACEBOOK);
                        AppUtils.showDebugMessage(context, "Ad: " + testAdProvider);
                    }
                }
                else {
                    if (LOGGING_ENABLED) {
                        Log.d(TAG, "getAllAdFormatListBuild default");
                    }
                    String country = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "XX");
                    boolean isWsCountry = AdConfig.isBellemexCountry(context, country);
                    boolean isMixCountry = AdConfig.isMixCountry(context, country);
                    // Slots are scanned in order 1 to 10, and the contains check removes
                    // duplicates across slots as well. A format first listed in slot 2 and again
                    // in slot 7 is added only once, at its slot-2 position.
                    for (int pIndex = 1; pIndex <= 10; pIndex++) {

                        String[] currentAdFormats = getAdFormats(context, pIndex);
                        for (String format : currentAdFormats) {

                            if (!formatList.contains(format)) {
                                if (LOGGING_ENABLED) {
                                    Log.d(TAG, "getAllAdFormatList add: " + format);
                                }
                                if ((isBellemexFormat(format) && isWsCountry) ||
                                        (!isBellemexFormat(format) && (!isWsCountry || isMixCountry))) {

                                    formatList.add(format);
                                }
                            }
                        }
                    }
                }
        return formatList.toArray(new String[formatList.size()]);
    }

    /**
     * Reads the slot named by "banner_counter" and then advances the counter. With the counter at
     * 4, this returns slot 4's formats and stores 1.
     */
    public static String[] getCurrentBannerFormats(Context context) {

        String providers;
        int currentProviderIndex = getBannerProviderIndex(context);
        switch (currentProviderIndex) {
            case 1:
                providers = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_banner_providers_1", "");
                break;

            case 2:
                providers = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_banner_providers_2", "");
                break;

            case 3:
                providers = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_banner_providers_3", "");
                break;

            case 4:
                providers = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_banner_providers_4", "");
                break;

            default:
                providers = null;
                break;
        }

        // The increment happens after the read, so the result comes from the slot before the
        // advance.
        incrementBannerProviderIndex(context);
        return providers.split("\\:");
    }

    /**
     * Returns 1 when "banner_counter" has never been written, so a fresh install starts with slot
     * 1. The stored value is returned without any range check.
     */
    public static int getBannerProviderIndex(Context context) {

        int currentProviderIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "banner_counter", 1);
        if (LOGGING_ENABLED) {

            Log.d(TAG, "currentProviderIndex: " + currentProviderIndex);
        }

        return currentProviderIndex;
    }

    /**
     * @return current ad format
     */
    public static String[] getCurrentAdFormats(Context context) {

        // Picks one of the ten "android_ad_formats_N" keys through "other_formats_counter", which
        // defaults to 1. Unlike the banner version, this getter does not advance its counter.
        String format;
        int currentProviderIndex = getOtherFormatsIndex(context);
        switch (currentProviderIndex) {
            case 1:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_1", "");
                break;
            case 2:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_2", "");
                break;
            case 3:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_3", "");
                break;
            case 4:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_4", "");
                break;
            case 5:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_5", "");
                break;
            case 6:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_6", "");
                break;
            case 7:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_7", "");
                break;
            case 8:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_8", "");
                break;
            case 9:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_9", "");
                break;
            case 10:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_10", "");
                break;
            default:
                format = null;
                break;
        }
        return format.split("\\:");
    }

    /**
     * @return ad formats stored for the given index
     */
    public static String[] getAdFormats(Context context, int formatIndex) {

        // Same ten keys as getCurrentAdFormats, but the slot is chosen by the caller and no
        // counter is read.
        String format;
        switch (formatIndex) {
            case 1:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_1", "");
                break;
            case 2:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_2", "");
                break;
            case 3:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_3", "");
                break;
            case 4:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_4", "");
                break;
            case 5:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_5", "");
                break;
            case 6:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_6", "");
                break;
            case 7:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_7", "");
                break;
            case 8:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_8", "");
                break;
            case 9:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_9", "");
                break;
            case 10:
                format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "android_ad_formats_10", "");
                break;
            default:
                format = null;
                break;
        }
        return format.split("\\:");
    }

    /**
     * Returns 1 when "other_formats_counter" has never been written. incrementAdFormatIndex is the
     * only writer shown here.
     */
    public static int getOtherFormatsIndex(Context context) {

        int currentProviderIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "other_formats_counter", 1);
        if (LOGGING_ENABLED) {

            Log.d(TAG, "currentProviderIndex: " + currentProviderIndex);
        }

        return currentProviderIndex;
    }

    /**
     * The interval in minutes depends on whether the stored locale is a Bellemex country. Both
     * keys default to 5.
     */
    public static int getForceDisplayMinutes(Context context) {

        int timeInMinutes;
        String country = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "XX");
        boolean isWsCountry = AdConfig.isBellemexCountry(context, country);
        if (isWsCountry) {

            timeInMinutes = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                    "ws_country_force_display_min", 5);
        }
        else {

            timeInMinutes = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                    "other_country_force_display_min", 5);
        }
        return timeInMinutes;
    }

    /**
     * The number of eligible calls per fullscreen ad, again chosen by country. Both keys default
     * to 2.
     */
    public static int getAdFrequency(Context context) {

        int frequency;
        String country = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "XX");
        boolean isWsCountry = AdConfig.isBellemexCountry(context, country);
        if (isWsCountry) {

            frequency = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                    "ws_country_ad_frequency", 2);
        }
        else {

            frequency = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                    "other_country_ad_frequency", 2);
        }
        return frequency;
    }

    /**
     * The gates run in a fixed order. A non-first call returns false and changes nothing. Then the
     * refetch gate stamps "adSplashRefresh", even if a later step returns false. Then an elapsed
     * force-display interval returns true at once. Otherwise the frequency counter decides.
     */
    public static boolean isTimeToShowFullscreenAd(Context context, boolean isFirstCall) {

        if (!isFirstCall) {
            return false;
        }
        // Because isTimeToRefetchFullscreen writes its timestamp whenever it returns true, a call
        // that passes here still restarts the refetch interval, even when no ad is shown.
        if (!isTimeToRefetchFullscreen(context)) {

            if (LOGGING_ENABLED) {

                AppUtils.showDebugMessage(context, "not isTimeToRefetchAdFullscreen");
            }
            return false;
        }
        if (LOGGING_ENABLED) {
            Log.d(TAG, "firsttime call " + isFirstCall);
        }
        if (LOGGING_ENABLED) {
            Log.d(TAG, "isTimeToShowFullscreenAd");
        }
        // The key is written as epoch milliseconds by both recordForceDisplay and
        // setAdFrequencyCounter, and it is 0 if never written.
        long lastAdDisplayTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(
                "last_force_display", 0);
        int timeInMinutesToUpdate = getForceDisplayMinutes(context);
        boolean timeForAdUpdate = DateUtils.hasMinutesPassed(lastAdDisplayTime, timeInMinutesToUpdate);
        if (timeForAdUpdate) {

            if (LOGGING_ENABLED) {

                Log.d(TAG, "timeInMinutesToUpdate: " + timeInMinutesToUpdate);
            }
            // Records the display time but leaves "ad_frequency_counter" unchanged, so the count
            // carries over to later calls.
            recordForceDisplay(context);
            return true;
        }
        // Example with a frequency of 2 and a stored counter of 0: the first passing call stores 1
        // and returns false, and the next one reaches 2, stores 0 and returns true.
        int counter = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "ad_frequency_counter", 0);
        counter++;
        if (LOGGING_ENABLED) {
            Log.d(TAG, "counter: " + counter);
        }

        int frequency = getAdFrequency(context);
        // Uses >= rather than ==, so a counter already above a newly lowered frequency still
        // triggers on the next call.
        if (counter >= frequency) {

            if (LOGGING_ENABLED) {
                Log.d(TAG, "refresh counter: " + counter + ", limit:" + frequency);
            }

            // setAdFrequencyCounter also stamps "last_force_display". Both this branch and the
            // false branch below therefore restart the force-display interval.
            setAdFrequencyCounter(context, 0);
            return true;
        }
        else {
            setAdFrequencyCounter(context, counter);
            return false;
        }
    }

    /**
     * Writes the counter and the current time in one commit. Every frequency update thus also
     * counts as a force display for the minutes check in isTimeToShowFullscreenAd.
     */
    public static void setAdFrequencyCounter(Context context, int counter) {

        Editor edit;
        edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt("ad_frequency_counter", counter);
        edit.putLong("last_force_display", System.currentTimeMillis());
        edit.commit();
    }

    // Called once per app start: the banner display count starts again for the new session.
    public static void init(Context c) {
        resetAdBannerDisplayCounter(c);
    }

    public static void resetAdBannerDisplayCounter(Context c) {

        Editor edit;
        edit = PreferenceManager.getDefaultSharedPreferences(c).edit();
        // Sets "adbanner_display_counter" to 0 for the new session.
        edit.putInt("adbanner_display_counter", 0);
        edit.commit();
    }

    /**
     * Stores the formats rotated by one, so the first format moves to the end
     */
    private static void saveBellemexFormats(Context context, String[] formatArray) {

        // Example: [a, b, c] is stored as "b:c:a". A one-element array is stored unchanged,
        // because the loop starts at index 1 and only element 0 is appended.
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        StringBuilder value = new StringBuilder();
        for (int index = 1; index < formatArray.length; index++) {

            String format = formatArray[index];
            value.append(format);
            value.append(":");
        }
        // Element 0 is written last and with no trailing colon, so the stored string splits back
        // into the same number of entries.
        value.append(formatArray[0]);
        edit.putString("ws_formats", value.toString());
        edit.commit();
        if (LOGGING_ENABLED) {
            Log.d(TAG, "getBellemexFormatPhone " + value);
        }
    }

    /**
     * "removedelay" returns false before any counting, so the counter freezes while it is set.
     * Otherwise each call increments and commits "delay_frequency_last". With the default
     * "delay_frequency" of 3, calls 1 and 2 return false and call 3 returns true and resets the
     * counter to 0.
     */
    public static boolean isTimeToShowDelay(Context context) {

        boolean removeDelay = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("removedelay", false);
        if (removeDelay) {

            return false;
        }
        int currentFrequency = PreferenceManager.getDefaultSharedPreferences(context).getInt("delay_frequency_last", 0);
        int frequency = PreferenceManager.getDefaultSharedPreferences(context).getInt("delay_frequency", 3);
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (LOGGING_ENABLED) {
            Log.d(TAG, "isTimeToShowDelay");
        }
        if (LOGGING_ENABLED) {
            Log.d(TAG, "lastTime " + currentFrequency);
        }
        currentFrequency++;
        edit.putInt("delay_frequency_last", currentFrequency);
        edit.commit();
        // The same Editor is reused for a second commit, so the incremented value is written first
        // and then overwritten with 0 on a match.
        if (currentFrequency == frequency) {

            edit.putInt("delay_frequency_last", 0);
            edit.commit();
            return true;
        }
        return false;
    }

    /**
     * How long the delay splash stays, in seconds: "delay_duration" from the configuration, 5 when
     * missing.
     */
    public static int getDelaySeconds(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("delay_duration", 5);
    }

    /**
     * The default applies only when the key is absent. A stored empty string stays empty and
     * splits to a single empty entry.
     */
    private static String[] readStringArray(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue).split("\\:");
    }

    /**
     * Returns the countries where Bellemex is used
     */
    public static String[] getBellemexCountries(Context context) {
        // Reads "ws_country", falling back to EU_COUNTRIES. The list is read again on every call.
        return readStringArray(context, "ws_country", EU_COUNTRIES);
    }

    /**
     * Returns available Bellemex formats
     */
    public static String[] getBellemexFormats(Context context) {

        // "ws_formats_phone" is only the fallback for "ws_formats". Once saveBellemexFormats has
        // written "ws_formats", later changes to "ws_formats_phone" have no effect.
        String format = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "ws_formats_phone", BELLEMEX_FORMATS_DEFAULT);
        // The stored "ws_formats" wins whenever it exists. The fallback is read only to supply
        // readStringArray's default.
        String[] formatArray = readStringArray(context, "ws_formats", format);

        // Every call rotates the stored list, so successive callers see a different first format.
        // With the default, this returns [bellemex_i, bellemex_t] and stores
        // "bellemex_t:bellemex_i" for the next call.
        saveBellemexFormats(context, formatArray);
        return formatArray;
    }

    /**
     * Returns countries that have different Bellemex formats and banners
     */
    public static String[] getMixCountryBanner(Context context) {

        // Empty fallback, so no country has mixed banners until the key is configured.
        return readStringArray(context, "ws_mix_country_banner", "");
    }

    /**
     * Returns countries that have different Bellemex formats and banners
     */
    public static String[] getMixCountries(Context context) {

        // Falls back to MIX_COUNTRIES, so "FR" and "IS" mix fullscreen formats by default.
        return readStringArray(context, "ws_mix_country", MIX_COUNTRIES);
    }

    /**
     * Increments current banner provider index, making it in range 1-4
     */
    public static int incrementBannerProviderIndex(Context context) {

        // Wraps after slot 4. A stored 4 becomes 5, which is out of range and reset to 1. An
        // invalid stored value such as -5 gives -4, which also resets to 1. The new index is both
        // stored and returned.
        int currentProviderIndex = getBannerProviderIndex(context);
        int newProviderIndex = currentProviderIndex + 1;
        if (LOGGING_ENABLED) {
            Log.d(TAG, "incCurrentAdBannerProviderIndex::newProviderIndex: " +
                    newProviderIndex);
        }

        // The range 1 to 4 matches the four "android_banner_providers_N" keys.
        if (newProviderIndex < 1 || newProviderIndex > 4) {
            newProviderIndex = 1;
        }

        Editor edit;
        edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt("banner_counter", newProviderIndex);
        edit.commit();

        return newProviderIndex;
    }

    /**
     * Increments current ad format index, making it in range 1-10
     */
    public static int incrementAdFormatIndex(Context c) {

        // Same wrap rule as the banner counter, but over ten slots: a stored 10 becomes 1, and 3
        // becomes 4.
        int currentProviderIndex = getOtherFormatsIndex(c);
        int newProviderIndex = currentProviderIndex + 1;
        if (LOGGING_ENABLED) {

            Log.d(TAG, "incCurrentAdProviderIndex::newProviderIndex: " +
                    newProviderIndex);
        }

        // The range 1 to 10 matches the ten "android_ad_formats_N" keys.
        if (newProviderIndex < 1 || newProviderIndex > 10) {
            newProviderIndex = 1;
        }

        Editor edit;
        edit = PreferenceManager.getDefaultSharedPreferences(c).edit();
        edit.putInt("other_formats_counter", newProviderIndex);
        edit.commit();

        return newProviderIndex;
    }

    /**
     * Maps one Bellemex format to its test or live unit id from string resources. The same
     * "ws_test_mode" flag chooses between them.
     */
    public static String getBellemexSid(Activity activity, String format) {

        boolean isTestMode = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).getBoolean("ws_test_mode", false);
        if (LOGGING_ENABLED) {

            Log.d(TAG, "testmode: " + isTestMode + " format: " + format);
        }

        String sid = null;
        // Matching is exact and case-sensitive, unlike the AdMob lookups. BELLEMEX_TAB_LARGE, the
        // non-Bellemex formats and any unknown value give null. format must not be null.
        if (format.equals(BELLEMEX_PANORAMA)) {

            // Each branch picks the test resource when test mode is on, and the live resource
            // otherwise.
            sid = (isTestMode) ? activity.getString(R.string.ws_panorama_test_sid) : activity.getString(R.string.ws_panorama_sid);
        }
        else
            if (format.equals(BELLEMEX_TAKEOVER)) {

                sid = (isTestMode) ? activity.getString(R.string.ws_takeover_test_sid) : activity.getString(R.string.ws_takeover_sid);
            }
            else
                if (format.equals(BELLEMEX_INTERSTITIAL)) {

                    sid = (isTestMode) ? activity.getString(R.string.ws_interstitial_test_sid) : activity.getString(R.string.ws_interstitial_sid);
                }
                else
                    if (format.equals(BELLEMEX_TAB_INTERSTITIAL)) {

                        sid = (isTestMode) ? activity.getString(R.string.ws_tab_interstitial_test_sid) : activity.getString(R.string.ws_tab_interstitial_sid);
                    }
                    else
                        if (format.equals(BELLEMEX_TAB_HALFSCREEN)) {
                            sid = (isTestMode) ? activity.getString(R.string.ws_tab_halfscreen_test_sid) : activity.getString(R.string.ws_tab_halfscreen_sid);
                        }

        return sid;
    }

    /**
     * Restarts the interval checked by getForceDisplayMinutes in isTimeToShowFullscreenAd. Unlike
     * setAdFrequencyCounter, it leaves the frequency counter unchanged.
     */
    public static void recordForceDisplay(Context c) {

        Editor edit = PreferenceManager.getDefaultSharedPreferences(c).edit();
        edit.putLong("last_force_display", System.currentTimeMillis());
        edit.commit();
    }
}
