/*
 * Settings screen backed by the default SharedPreferences, which also holds the key names the app
 * stores there. onCreate picks one of three preference XML screens by the stored email (admin,
 * guest or other user), then walks every preference so updateSummary can show list and text values
 * as summaries. While the activity is resumed it listens for preference changes, and each change
 * sends the matching preference through updateSummary again. For checkboxes that method does more
 * than set summaries: it mirrors admin-only flags, flips the global logging flag, registers or
 * clears the push registration id on the server, and records the chat agreement through
 * sendChatAgreement. PUSH_NOTIFICATION_CHECK and CHAT_CHECK remember what was last sent to the
 * server.
 */
package com.ralnovio.reversiworld.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralnovio.reversiworld.AppConstants;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;

import java.io.IOException;

public class Preferences extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tag for the debug logs written here when AppConstants.LOGGING_ENABLED is set.
     */
    private static final String TAG = Preferences.class.getSimpleName();

    // Preferences
    public static final String BLOCKED = "blocked";
    public static final String LOCALE = "locale";
    public static final String CURRENT_ACTIVITY = "currentActivity";
    public static final String NICKNAME = "nickname";
    public static final String PASSWORD = "password";
    public static final String APP_VERSION = "appVersion";
    public static final String OS_VERSION = "osVersion";
    public static final String DEVICE_NAME = "deviceName";
    public static final String SELECT_SAFE_MODE = "selectSafeMode";
    public static final String RANKING_REFRESH_MIN = "ranking_refresh_min";
    public static final String CHAT = "chat";
    public static final String PUSH_NOTIFICATION_CHECK = "push_notification_check";
    public static final String FIRST_LAUNCH_DATE = "first_launch_date";
    public static final String SYSTEM_UPGRADE_NEEDED = "systemUpgradeNeeded";
    public static final String NICK_CHANGE_DAYS = "nick_change_days";
    public static final String USER_IMAGE = "userImage";
    public static final String CHAT_CHECK = "chat_check";
    public static final String REGISTRATION_ID = "registration_id";
    public static final String STATS_START_DATE = "stats_start_date";
    public static final String LAST_NICK_CHANGE_DAYS = "last_nick_change_days";
    public static final String LATEST_NICK_CHANGE_UTC = "latest_nick_change_utc";
    // accept the eula
    public static final String EULA_ACCEPTED = "eula_accepted";
    // notifications
    public static final String PUSH_NOTIFICATION = "push_notification";
    public static final String PUSH_SOUND = "push_sound";
    public static final String PUSH_VIBRATE = "push_vibrate";
    public static final String SOUND = "sound";
    // admin debug logging
    public static final String ADMIN_DEBUG = "adminDebug";

    public static final String HUNDRED_GAMES = "hundredgames";
    public static final String PAIR_STATISTICS = "pair_statistics";
    public static final String REMOVE_DELAY = "removedelay";
    public static final String PREVIOUS_OPPONENT_DAYS = "previous_opponent_days";
    public static final String PREMIUM_APP = "premiumApp";
    public static final String PREMIUM_APP_GAME_LIST_AFTER_SUBMIT = "premiumAppGameListAfterSubmit";
    public static final String ADMIN_PREMIUM = "adminPremium";
    public static final String REFRESH = "refresh";
    public static final String LOGOUT = "logout";

    public static final String CHAT_ENABLED = "chat_enabled";

    public static final String DELAY_TIP = "delay_tip";
    public static final String DELAY_TIP_LIST = "delay_tip_list";

    public static final String DELAY_FREQUENCY = "delay_frequency";

    public static final String DELAY_DURATION = "delay_duration";
    // delay frequency
    public static final String DELAY_FREQUENCY_2 = "delay_frequency2";
    public static final String DELAY_FREQUENCY_LAST = "delay_frequency_last";
    public static final String SECONDARY_EMAIL = "secondary_email";

    public static final String L1_KEY = "l1";
    public static final String L2_KEY = "l2";
    public static final String L3_KEY = "l3";
    public static final String L4_KEY = "l4";
    public static final String L5_KEY = "l5";
    public static final String L6_KEY = "l6";

    public static final String L1_LOW_KEY = "l1_low";
    public static final String L2_LOW_KEY = "l2_low";
    public static final String L3_LOW_KEY = "l3_low";
    public static final String L4_LOW_KEY = "l4_low";
    public static final String L5_LOW_KEY = "l5_low";
    public static final String L6_LOW_KEY = "l6_low";

    public static final String GUEST_ACCOUNT_CREATED = "guest_account_created";
    public static final String IS_BANNED_VERSION = "is_banned_version";
    public static final String ASH_U = "ash_u";
    public static final String AS_U = "as_u";
    public static final String GP_U = "gp_u";
    // 0 false 1 true
    public static final String FLAG_OFF = "0";
    public static final String FLAG_ON = "1";

    public static final String LAST_TIME_GAMELIST_UPDATED = "lasttime_gamelist_updated";
    public static final String GAME_UPDATE_TIME = "gameupdate_time";
    public static final String WS_TEST_MODE = "ws_test_mode";
    public static final String FULLSCREEN_FETCH_SEC = "fullscreen_fetch_sec";
    public static final String BANNER_FETCH_SEC = "banner_fetch_sec";
    public static final String AD_FREQUENCY_COUNTER = "ad_frequency_counter";
    public static final String BANNER_COUNTER = "banner_counter";

    public static final String BANNER_DISPLAY_COUNT = "banner_display_count";
    public static final String ADBANNER_DISPLAY_COUNTER = "adbanner_display_counter";

    public static final String WS_COUNTRY = "ws_country";
    public static final String WS_FORMATS = "ws_formats";
    public static final String WS_FORMATS_PHONE = "ws_formats_phone";

    // can we allow HTTP instead of HTTPS
    public static final String ALLOW_HTTP = "allow_http";

    public static final String EMAIL = "email";

    public static final String MIX_BELLEMEX_WITH_OTHERS = "mix_bellemex_with_others";
    public static final String WS_MIX_COUNTRY = "ws_mix_country";
    public static final String WS_MIX_COUNTRY_BANNER = "ws_mix_country_banner";

    // check for banned version
    public static final String BANNED_VERSION_LIST = "banned_version_list";

    // android transition time
    public static final String ANDROID_TRANSITION_SEC = "android_transition_sec";
    // android messages
    public static final String ANDROID_MES = "android_mes";
    public static final String ANDROID_MES_LINK = "android_mes_link";

    public static final String ANDROID_BANNED_VERSION = "android_banned_version";

    public static final String ANDROID_SERVER_IP = "android_server_ip";
    public static final String FE_SERVER_IP = "fe_server_ip";
    public static final String ANDROID_BETA_VERSION = "android_beta_version";

    public static final String ACCOUNT_VERIFICATION_MIN = "account_verification_min";
    public static final String LAST_ACCOUNT_VERIFICATION = "last_account_verification";

    public static final String ADMIN_SHOW_LOG_DISPLAY = "admin_show_log_display";

    public static final String ANDROID_PREMIUM = "android_premium";
    public static final String ANDROID_REMOVE_DELAY = "android_removedelay";
    public static final String ANDROID_HUNDRED_GAMES = "android_hundredgames";
    public static final String ANDROID_AD_MIN = "android_ad_min";

    public static final String BANNER_AD_PROVIDERS_ANDROID = "banner_ad_providers_android";
    public static final String AD_PROVIDERS_ANDROID = "ad_providers_android";
    public static final String ANDROID_OTHER_BANNER_PROVIDERS = "android_other_banner_providers";
    public static final String ANDROID_WS_MIX_COUNTRY_BANNER_PROVIDERS = "android_ws_mix_country_banner_providers";

    public static final String ANDROID_BANNER_PROVIDERS_1 = "android_banner_providers_1";
    public static final String ANDROID_BANNER_PROVIDERS_2 = "android_banner_providers_2";
    public static final String ANDROID_BANNER_PROVIDERS_3 = "android_banner_providers_3";
    public static final String ANDROID_BANNER_PROVIDERS_4 = "android_banner_providers_4";

    public static final String ANDROID_AD_FORMATS_1 = "android_ad_formats_1";
    public static final String ANDROID_AD_FORMATS_2 = "android_ad_formats_2";
    public static final String ANDROID_AD_FORMATS_3 = "android_ad_formats_3";
    public static final String ANDROID_AD_FORMATS_4 = "android_ad_formats_4";
    public static final String ANDROID_AD_FORMATS_5 = "android_ad_formats_5";
    public static final String ANDROID_AD_FORMATS_6 = "android_ad_formats_6";
    public static final String ANDROID_AD_FORMATS_7 = "android_ad_formats_7";
    public static final String ANDROID_AD_FORMATS_8 = "android_ad_formats_8";
    public static final String ANDROID_AD_FORMATS_9 = "android_ad_formats_9";
    public static final String ANDROID_AD_FORMATS_10 = "android_ad_formats_10";

    public static final String ANDROID_DELAY_TIP = "android_delay_tip";

    public static final String SHOW_ALERT_FOR_MESSAGE = "show_alert_for_message";
    public static final String ANDROID_NEW_APP = "android_new_app";
    public static final String ANDROID_PAIR_STATISTICS = "android_pairstats";

    // How many min between updating config
    public static final String CONFIG_REFRESH_MIN = "config_refresh_min";

    public static final String AD_SPLASH_REFRESH = "adSplashRefresh";

    public static final String SET_AUTO_TRANSITION_ON_STARTUP = "set_auto_transition_on_startup";
    public static final String AUTO_TRANSITION_ON_STARTUP = "auto_transition_on_startup";

    public static final String WS_AD_BANNER_REFRESH = "ws_adBannerRefresh";
    public static final String GOOGLE_AD_BANNER_REFRESH = "google_adBannerRefresh";
    public static final String FB_AD_BANNER_REFRESH = "fb_adBannerRefresh";
    public static final String ANDROID_TAKEOVER_START_Y = "android_takeover_start_y";
    public static final String ANDROID_TAKEOVER_CENTER_VERTICAL = "android_takeover_center_vertical";

    public static final String TEST_AD_PROVIDER = "test_adprovider";
    public static final String USER_EULA_ACCEPTED = "user_eula_accepted";
    public static final String USER_EULA_ACCEPTED_STORED = "user_eula_accepted_stored";
    public static final String NUMBER_OF_RESIGNS = "numberOfResigns";
    public static final String LAST_RESIGNED_DATE = "lastResignedDate";
    public static final String LAST_FORCE_DISPLAY = "last_force_display";
    public static final String I_LIKE_IT_REMINDER = "iLikeItReminder";
    public static final String OTHER_FORMATS_COUNTER = "other_formats_counter";
    public static final String WS_COUNTRY_AD_FREQUENCY = "ws_country_ad_frequency";
    public static final String WS_COUNTRY_FORCE_DISPLAY_MIN = "ws_country_force_display_min";

    public static final String OTHER_COUNTRY_AD_FREQUENCY = "other_country_ad_frequency";
    public static final String OTHER_COUNTRY_FORCE_DISPLAY_MIN = "other_country_force_display_min";
    public static final String LATEST_CONFIGURATION_DOWNLOAD = "latestConfigurationDownload";
    public static final String ENABLE_ENCRYPTION = "enable_encryption";

    /**
     * Recurses into categories so nested entries get the same treatment as top-level ones; only
     * leaf preferences reach updateSummary. Since updateSummary also runs the checkbox side
     * effects, opening the screen can start server calls or show the chat dialog when a stored
     * checkbox value differs from its recorded *_CHECK flag.
     */
    private void initPreference(Preference preference) {
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory category = (PreferenceCategory) preference;
            for (int i = 0; i < category.getPreferenceCount(); i++) {
                initPreference(category.getPreference(i));
            }
        } else {
            updateSummary(preference);

        }
    }

    /**
     * Default SharedPreferences, set in onCreate before this activity registers itself as a change
     * listener on it.
     */
    private SharedPreferences prefs;

    /**
     * Sends a chat answer, "1" to accept or "0" to decline, for the stored email. preference may
     * be null when there is no checkbox to bring in line with the answer. onError leaves local
     * state as it is; only onResponse writes CHAT_CHECK and the checkbox.
     */
    private void sendChatAgreement(final String answer,
                                   final CheckBoxPreference preference) {
        // The request uses the stored EMAIL, or "" if none was saved; the answer is stored locally
        // only after the server replies.
        AccountService.updateChatAgreement(
                this,
                PreferenceManager.getDefaultSharedPreferences(this).getString(
                        Preferences.EMAIL, ""), answer,
                new ResponseCallback() {

                    @Override
                    public void onError(ServerError e1) {

                    }

                    @Override
                    public void onResponse(String reply) {

                        if (AppConstants.LOGGING_ENABLED) {
                            Log.d(TAG, reply);
                        }

                        // store the answer locally
                        final SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(
                                        com.ralnovio.reversiworld.utils.Preferences.this)
                                .edit();
                        // Only "1" counts as accepted; any other answer stores false.
                        editor.putBoolean(CHAT_CHECK,
                                answer.equals("1") ? true : false);
                        editor.commit();
                        if (preference != null) {
                            // setChecked stores the new value, so when it actually changes,
                            // onSharedPreferenceChanged runs updateSummary for CHAT again. An
                            // answer of "0" unchecks the box, which takes the unchecked branch and
                            // sends "0" once more with a null preference.
                            preference.setChecked(answer.equals("1") ? true
                                    : false);
                        }
                    }
                });
    }

    /**
     * Sets the summary from the current value for list and text entries; for checkboxes it instead
     * acts on the key, from both initPreference and onSharedPreferenceChanged, so these branches
     * must give the same result whether run on screen open or on a real change.
     */
    private void updateSummary(Preference preference) {

        if (preference instanceof ListPreference) {

            ListPreference listPref = (ListPreference) preference;
            // getEntry is the display label of the selected value, not the stored value, and is
            // null when nothing matches.
            preference.setSummary(listPref.getEntry());

        } else if (preference instanceof EditTextPreference) {

            EditTextPreference editTextPref = (EditTextPreference) preference;
            preference.setSummary(editTextPref.getText());

        } else if (preference instanceof CheckBoxPreference) {

            CheckBoxPreference editBoxPref = (CheckBoxPreference) preference;

            // The four admin flags are written only while the stored email is an admin account;
            // for other users these checkboxes change nothing beyond their own stored value.
            if (AccountUtils.isAdminAccount(PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                    .getString(Preferences.EMAIL, ""))) {

                // debug set admin premium
                if (preference.getKey().equals(ADMIN_PREMIUM)) {

                    final SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(
                                    com.ralnovio.reversiworld.utils.Preferences.this)
                            .edit();
                    // ADMIN_PREMIUM is mirrored under PREMIUM_APP; commit writes synchronously, so
                    // the flag is readable right after this returns.
                    editor.putBoolean(PREMIUM_APP, editBoxPref.isChecked());
                    editor.commit();

                }
                // remove delays
                if (preference.getKey().equals(REMOVE_DELAY)) {

                    final SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(
                                    com.ralnovio.reversiworld.utils.Preferences.this)
                            .edit();
                    // Writes the checkbox's own value back under its own key, which the checkbox
                    // has already stored.
                    editor.putBoolean(REMOVE_DELAY, editBoxPref.isChecked());
                    editor.commit();

                }
                // allow pair statistics
                if (preference.getKey().equals(PAIR_STATISTICS)) {

                    final SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(
                                    com.ralnovio.reversiworld.utils.Preferences.this)
                            .edit();
                    editor.putBoolean(PAIR_STATISTICS, editBoxPref.isChecked());
                    editor.commit();

                }

                if (preference.getKey().equals(HUNDRED_GAMES)) {

                    final SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(
                                    com.ralnovio.reversiworld.utils.Preferences.this)
                            .edit();
                    editor.putBoolean(HUNDRED_GAMES, editBoxPref.isChecked());
                    editor.commit();

                }

            }

            // admin debug logging on or off
            if (preference.getKey().equals(ADMIN_DEBUG)) {
                // LOGGING_ENABLED is a static field shared by the whole process, so this switches
                // debug logging everywhere in the app, including DateUtils, until it is changed
                // again.
                AppConstants.LOGGING_ENABLED = editBoxPref.isChecked();
            }

            // push notification
            if (preference.getKey().equals(PUSH_NOTIFICATION)) {
                // PUSH_NOTIFICATION_CHECK holds the last state sent to the server; a call goes out
                // only when the checkbox now differs from it, so repeated passes do not repeat the
                // request.
                if (editBoxPref.isChecked()) {

                    // turning on
                    if (!PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(PUSH_NOTIFICATION_CHECK, false)) {

                        try {
                            // update on server
                            final String regid = FirebaseInstanceId
                                    .getInstance().getToken();
                            // Sends the current Firebase token with the stored email and password
                            // (both "" if missing); any exception while starting the call is only
                            // logged.
                            AccountService.updateRegistrationId(
                                    this,
                                    PreferenceManager
                                            .getDefaultSharedPreferences(
                                                    getApplicationContext())
                                            .getString(
                                                    com.ralnovio.reversiworld.utils.Preferences.EMAIL,
                                                    ""),
                                    PreferenceManager
                                            .getDefaultSharedPreferences(
                                                    getApplicationContext())
                                            .getString(
                                                    com.ralnovio.reversiworld.utils.Preferences.PASSWORD,
                                                    ""), regid,
                                    new ResponseCallback() {

                                        @Override
                                        public void onError(ServerError e1) {

                                        }

                                        @Override
                                        public void onResponse(String reply) {
                                            if (AppConstants.LOGGING_ENABLED) {
                                                Log.d(TAG,
                                                        "update regid on server");
                                            }
                                        }

                                    });
                        } catch (Exception e) {
                            if (AppConstants.LOGGING_ENABLED) {
                                Log.d(TAG, e.getLocalizedMessage());
                            }
                        }

                        // The flag is set to true as soon as the request is started, before any
                        // reply and also after a caught exception, and onError leaves it as is.
                        final SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(
                                        com.ralnovio.reversiworld.utils.Preferences.this)
                                .edit();
                        editor.putBoolean(PUSH_NOTIFICATION_CHECK, true);
                        editor.commit();
                    }

                } else {

                    // turning off
                    if (PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(PUSH_NOTIFICATION_CHECK, false)) {

                        try {
                            // update on server
                            AccountService.updateRegistrationId(
                                    this,
                                    PreferenceManager
                                            .getDefaultSharedPreferences(
                                                    getApplicationContext())
                                            .getString(
                                                    com.ralnovio.reversiworld.utils.Preferences.EMAIL,
                                                    ""),
                                    PreferenceManager
                                            .getDefaultSharedPreferences(
                                                    getApplicationContext())
                                            .getString(
                                                    com.ralnovio.reversiworld.utils.Preferences.PASSWORD,
                                                    ""), "0",
                                    new ResponseCallback() {

                                        @Override
                                        public void onError(ServerError e1) {

                                        }

                                        @Override
                                        public void onResponse(String reply) {
                                            if (AppConstants.LOGGING_ENABLED) {
                                                Log.d(TAG,
                                                        "clear regid on server");
                                            }
                                            // The local Firebase instance id is deleted only in
                                            // onResponse, not after a failure. An IOException from
                                            // deleteInstanceId is only logged.
                                            try {
                                                FirebaseInstanceId
                                                        .getInstance().deleteInstanceId();
                                            } catch (IOException e) {
                                                if (AppConstants.LOGGING_ENABLED) {
                                                    Log.d(TAG,
                                                            e.getLocalizedMessage());
                                                }
                                            }

                                        }

                                    });

                        } catch (Exception e) {
                            if (AppConstants.LOGGING_ENABLED) {
                                Log.d(TAG, e.getLocalizedMessage());
                            }
                        }

                        // As with turning on, the flag is cleared right after starting the
                        // request, whatever the server later answers.
                        final SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(
                                        com.ralnovio.reversiworld.utils.Preferences.this)
                                .edit();
                        editor.putBoolean(PUSH_NOTIFICATION_CHECK, false);
                        editor.commit();
                    }
                }

            }

            // chat enabled or disabled
            if (preference.getKey().equals(CHAT)) {
                if (editBoxPref.isChecked()) {
                    // The dialog appears only when no acceptance is recorded; setCancelable(false)
                    // means back or an outside tap cannot dismiss it, so the user must pick one of
                    // the two buttons.
                    if (!PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(CHAT_CHECK, false)) {
                        // ask the user to accept the chat agreement
                        final CheckBoxPreference prefAgreeOnChat = (CheckBoxPreference) preference;
                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                this)
                                .setTitle(R.string.reversi_world)
                                .setIcon(R.drawable.ic_launcher)
                                .setCancelable(false)
                                .setMessage(R.string.chat_agreement)
                                .setPositiveButton(
                                        R.string.i_understand,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Passing the checkbox lets the reply set it to the
                                                // answer, so a decline also unchecks it.
                                                sendChatAgreement(
                                                        "1",
                                                        prefAgreeOnChat);
                                            }
                                        })
                                .setNegativeButton(
                                        R.string.disable_chat,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                sendChatAgreement(
                                                        "0",
                                                        prefAgreeOnChat);
                                            }
                                        });
                        builder.show();
                    }

                } else {
                    // Unchecking always sends a decline, even when CHAT_CHECK is already false,
                    // and passes no checkbox since it is already unchecked.
                    sendChatAgreement("0", null);

                }
            } else {
                editBoxPref.setChecked(editBoxPref.isChecked());

            }

        }

    }

    /**
     * Loads exactly one XML screen; the admin test comes first, so an email that both checks would
     * accept gets the admin screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // use different XML depending on user types

        String email = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString(Preferences.EMAIL, "");

        if (AccountUtils.isAdminAccount(email)) {
            addPreferencesFromResource(R.xml.gc_preference);
        } else if (AccountUtils.isGuestAccount(email)) {
            addPreferencesFromResource(R.xml.guest_preference);
        } else {
            addPreferencesFromResource(R.xml.preference);
        }

        // Init global settings
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Registering before the init loop means changes made during initPreference, such as the
        // admin mirror writes, are also reported to onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Walks only the top-level entries; initPreference handles any categories below them.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            initPreference(getPreferenceScreen().getPreference(i));
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops change callbacks on the screen's SharedPreferences once the activity is gone.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused no change reaches updateSummary, so server calls and flag mirroring happen
        // only while this screen is in front.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes change callbacks; this follows the registration in onCreate on first start, and
        // on later resumes undoes the removal in onPause.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // findPreference returns null for keys with no entry on the loaded screen, so such changes
        // are ignored here.
        final Preference myPref = this.findPreference(key);
        if (myPref != null) {

            updateSummary(myPref);

        }
    }

}
