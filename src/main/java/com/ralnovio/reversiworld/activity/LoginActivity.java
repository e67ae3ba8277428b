/*
 * Signs a player in by email or nickname, stores the account and device details in the default
 * shared preferences, then downloads the profile image and runs a welcome flow. The login button
 * validates the input and calls AccountService with LoginCallback. The "email|nickname" reply is
 * handled on the main thread through mainHandler. If fine-location permission is missing, the
 * reply is parked in pendingEmail and pendingNickname until onRequestPermissionsResult resumes
 * saveCredentials. saveCredentials sends a device-info login and starts ProfileLoadTask. That task
 * runs WelcomeFlow, whose failure path falls back to autoLogin's session, banned-version and
 * feature-flag checks.
 */
package com.ralnovio.reversiworld.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.AppConstants;
import com.ralnovio.reversiworld.flow.WelcomeFlow;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.BitmapCache;
import com.ralnovio.reversiworld.utils.ConfigStore;
import com.ralnovio.reversiworld.utils.ImageLoader;
import com.ralnovio.reversiworld.utils.LocationHelper;
import com.ralnovio.reversiworld.utils.ViewSizer;
import com.ralnovio.reversiworld.widget.BackButton;
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.ProfileImageLoader;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;

import java.lang.ref.WeakReference;

public class LoginActivity extends Activity {
    private final static String TAG = "LoginActivity";
    /**
     * Matched in onRequestPermissionsResult; results for any other request code are ignored there.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 100;

    /**
     * A single instance is shared by both registerAccount and loginAccount. An error only shows
     * the connection message; the fields keep their contents and nothing is retried.
     */
    private class LoginCallback implements ResponseCallback {
        public void onError(ServerError err) {
            AppUtils.showConnectionError(LoginActivity.this);
        }

        public void onResponse(final String reply) {
            // Work is posted to mainHandler because it touches views and requests permissions. The
            // isFinishing check drops replies that arrive after the screen has started closing.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    if (AppConstants.LOGGING_ENABLED) {
                        Log.d(TAG, reply);
                    }
                    // Expected response format: "email|nickname"
                    String[] result = reply.split("\\|");

                    if (result.length == 2) {
                        if (ContextCompat.checkSelfPermission(LoginActivity.this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            // These are kept in fields because the permission result arrives later
                            // in a separate callback. The email is lower-cased exactly as on the
                            // direct path. The password is not parked; it is read from
                            // passwordField when the result comes in.
                            pendingEmail = result[0].toLowerCase();
                            pendingNickname = result[1];

                            ActivityCompat.requestPermissions(LoginActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_CODE_LOCATION_PERMISSION);
                        } else {
                            // Permission is already held, so credentials are saved at once with
                            // the password currently in the field.
                            saveCredentials(result[0].toLowerCase(), result[1],
                                    passwordField.getText().toString());
                        }
                    } else {
                        AppUtils.showMessage(LoginActivity.this, getString(R.string.reversi_world),
                                getString(R.string.could_not_connect_try_later));
                    }
                }
            });
        }
    }

    /**
     * Reached only from the WelcomeFlow failure path. It checks the session for the stored email,
     * and the empty string is used if none is saved. On an error the activity just finishes
     * without opening another screen.
     */
    private void autoLogin() {
        AccountService.checkSession(this, PreferenceManager.getDefaultSharedPreferences(
                        this.getApplicationContext()).getString("email", ""),
                new ResponseCallback() {
                    @Override
                    public void onError(ServerError err) {
                        Log.d(TAG, err.getMessage());
                        finish();
                    }

                    @Override
                    public void onResponse(final String reply) {
                        // mainHandler is assigned in onCreate. If it is null, the reply is dropped
                        // and the activity closes.
                        if (mainHandler == null) {
                            finish();
                            return;
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }

                                // The session reply is stored before any preference below is read,
                                // so whatever it writes to the default preferences is visible to
                                // those reads.
                                ConfigStore.saveSession(getApplicationContext(), reply);

                                SharedPreferences prefs =
                                        PreferenceManager.getDefaultSharedPreferences(
                                                getApplicationContext());

                                Editor editor = prefs.edit();

                                boolean blocked = prefs.getBoolean("blocked", false);

                                // For a blocked account, clear removes every key in the default
                                // preferences, including the email and password saved by
                                // saveCredentials. commit writes this synchronously before the
                                // root menu opens.
                                if (blocked) {
                                    editor.clear();
                                    editor.commit();
                                    startActivity(new Intent("com.ralnovio.reversiworld.activity.RootMenuActivity"));
                                    finish();
                                    return;
                                }
                                // The flag is reset first so that a version later removed from the
                                // list stops being flagged. The reset is only written by the
                                // commit below.
                                editor.putBoolean("is_banned_version", false);

                                String bannedVersionList =
                                        prefs.getString("banned_version_list", "");

                                // A blank list splits to [""], and that single empty entry is
                                // skipped inside the loop. Example: with the list "1.2.0|1.3.1"
                                // and a current version of "1.3.1", compareVersions returns 0 on
                                // the second entry, so the flag is set and the loop breaks.
                                String[] bannedVersions = bannedVersionList.split("\\|");

                                // Flag this build if its version is on the banned list
                                if (bannedVersions.length > 0) {
                                    try {
                                        String currentVersion =
                                                getPackageManager().getPackageInfo(
                                                        getPackageName(),
                                                        0).versionName;

                                        for (String version : bannedVersions) {
                                            if (!version.equals("")) {
                                                if (AppUtils.compareVersions(currentVersion,
                                                        version) == 0) {
                                                    editor.putBoolean("is_banned_version", true);
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (NameNotFoundException e) {
                                        // The method returns before any commit, so nothing queued
                                        // on this editor, including the reset to false, is saved.
                                        if (AppConstants.LOGGING_ENABLED) e.printStackTrace();
                                        AppUtils.showError(LoginActivity.this,
                                                LoginActivity.this.getString(R.string.reversi_world),
                                                "An error have occurded while loading data. Please try later.");

                                        return;
                                    }
                                }

                                // Editor changes are not visible through prefs until committed.
                                // This commit must therefore happen before is_banned_version is
                                // read on the next line.
                                editor.commit();

                                if (prefs.getBoolean("is_banned_version", false)) {
                                    AppUtils.showAlert(LoginActivity.this, LoginActivity.this
                                            .getString(R.string.you_need_to_download_an_update));
                                } else {
                                    // Copies the android_* flags into the local feature keys:
                                    // hundredgames, removedelay, pair_statistics and premiumApp. A
                                    // missing source key gives false. A second commit is needed
                                    // because the editor was already committed once.
                                    editor.putBoolean("hundredgames", prefs.getBoolean(
                                            "android_hundredgames", false));
                                    editor.putBoolean("removedelay", prefs
                                            .getBoolean("android_removedelay", false));
                                    editor.putBoolean("pair_statistics", prefs
                                            .getBoolean("android_pairstats", false));
                                    editor.putBoolean("premiumApp", prefs
                                            .getBoolean("android_premium", false));
                                    editor.commit();

                                    // The image is requested for the stored email and the activity
                                    // closes. No other screen is started from this branch.
                                    ImageLoader imageLoader = new ImageLoader(getApplicationContext());

                                    String email =
                                            PreferenceManager.getDefaultSharedPreferences(
                                                    getApplicationContext()).getString("email", "");

                                    imageLoader.loadImage(email);
                                    finish();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Holds the most recently started task; each loadProfile call replaces it.
     */
    private ProfileLoadTask profileTask;

    private final LoginCallback loginCallback = new LoginCallback();
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private RelativeLayout relativeLayout;
    private Button resetPasswordButton;
    private BackButton backButton;
    /**
     * Bound to the main looper in onCreate; both response callbacks post their work through it.
     */
    private Handler mainHandler;

    /**
     * Writes the account, the default settings and the device details in one commit. It then sends
     * a login carrying the device info and starts the profile download. The commit must precede
     * the reads in the loginWithDeviceInfo call, which fetch these values back from preferences.
     */
    private void saveCredentials(String email, String nickname, String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Editor editor = prefs.edit();
        editor.putString("email", email);
        editor.putString("nickname", nickname);
        editor.putString("password", password);
        editor.putBoolean("chat", false);
        editor.putBoolean("chat_check", false);
        editor.putBoolean("sound", true);
        editor.putBoolean("push_sound", true);
        editor.putBoolean("selectSafeMode", true);
        editor.putBoolean("push_notification", true);
        editor.putBoolean("push_notification_check", true);
        editor.putBoolean("set_auto_transition_on_startup", true);
        // Zero is written as the last configuration download time.
        editor.putLong("latestConfigurationDownload", 0);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String appVersion = pInfo.versionName;
            editor.putString("appVersion", appVersion);
        } catch (NameNotFoundException ignored) {
        }

        // Example: a release of "13" with SDK 33 gives "13 (API 33)". deviceName is the brand and
        // model joined by a space.
        String osVersion = Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        String deviceName = Build.BRAND + " " + Build.MODEL;

        editor.putString("osVersion", osVersion);
        editor.putString("deviceName", deviceName);

        try {

            // The country code is read right after locating starts. A null or "XX" result, or any
            // exception, stores AppUtils.getDefaultLocale() instead.
            LocationHelper.getInstance().startLocating(LoginActivity.this, 0);
            String countryCode = LocationHelper.getInstance().getCountryCode2();

            editor.putString("locale",
                    (countryCode == null || countryCode.equals("XX")) ? AppUtils.getDefaultLocale() :
                            countryCode);
        } catch (Exception ignored) {
            editor.putString("locale", AppUtils.getDefaultLocale());
        }

        editor.commit();

        // When the player typed a nickname (no "@"), the field is replaced by the nickname from
        // the reply. Email input is left as typed.
        if (!emailField.getText().toString().contains("@")) {
            emailField.setText(nickname);
        }

        // The defaults given here ("" or "XX") apply only if a key is absent, since the commit
        // above has just written all of them. No callback is passed for this call.
        loginWithDeviceInfo(
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("email", ""),
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("password", ""),
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("locale", "XX"),
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("appVersion", ""),
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("deviceName", ""),
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("osVersion", ""));

        // Uses the lower-cased email from the reply, not the raw field text.
        loadProfile(email);
    }

    /**
     * Set only when a permission request is issued and consumed in onRequestPermissionsResult. If
     * that callback runs without a prior request, both are still null.
     */
    private String pendingEmail;
    private String pendingNickname;

    private void loginWithDeviceInfo(String email, String password, String locale, String appVersion, String deviceName, String osVersion) {
        AccountService.login(this, email, password, locale, appVersion, deviceName, osVersion);
    }

    /**
     * Field widths are 90% and button widths 91% of the screen width, truncated by the int cast.
     * Example: 1080 px gives 972 for the fields and 982 (from 982.8) for the buttons.
     */
    private void initViews() {
        setContentView(R.layout.login);

        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        backButton = findViewById(R.id.backButton);
        backButton.setTarget(this, "com.ralnovio.reversiworld.activity.RootMenuActivity");
        emailField = (EditText) findViewById(R.id.email_address);
        passwordField = (EditText) findViewById(R.id.password);
        // The typeface is set to the default font, and the transformation method masks the typed
        // characters.
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(new LoginClickListener());

        resetPasswordButton = (Button) findViewById(R.id.resetpassword);
        resetPasswordButton.setOnClickListener(new ResetPasswordClickListener());

        DisplayMetrics dm = ViewSizer.getDisplayMetrics(this);

        ViewSizer.setFieldWidth(emailField, (int) (dm.widthPixels * 0.90d));
        ViewSizer.setFieldWidth(passwordField, (int) (dm.widthPixels * 0.90d));

        ViewSizer.setButtonWidth(loginButton, (int) (dm.widthPixels * 0.91d));
        ViewSizer.setButtonWidth(resetPasswordButton, (int) (dm.widthPixels * 0.91d));
        ViewSizer.setButtonWidth(((TextView) findViewById(R.id.create_account_tv)),
                (int) (dm.widthPixels * 0.91d));
    }

    private class LoginClickListener implements OnClickListener {
        /**
         * Checks run in order: hide the keyboard, reject empty input, validate it as an email if
         * it contains "@", then check that the password is present and valid. Only when all checks
         * pass is a request sent.
         */
        public void onClick(View v) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    emailField.getWindowToken(), 0);

            if (emailField.getText().toString().equals("")) {
                AppUtils.showMessage(LoginActivity.this,
                        LoginActivity.this.getString(R.string.illegal_email),
                        LoginActivity.this.getString(
                                R.string.please_enter_a_valid_email_address));

                return;
            }

            // Input without "@" is treated as a nickname
            boolean isEmail = false;
            if (emailField.getText().toString().contains("@")) {
                // The lower-cased text is written back before validation, so isValidEmail and
                // every later read see the lower-case form.
                emailField.setText(emailField.getText().toString().toLowerCase());

                if (!AppUtils.isValidEmail(emailField.getText().toString())) {
                    AppUtils.showMessage(LoginActivity.this,
                            LoginActivity.this.getString(R.string.illegal_email),
                            LoginActivity.this.getString(
                                    R.string.please_enter_a_valid_email_address));

                    return;
                }

                isEmail = true;
            }

            if (passwordField.getText().toString().equals("")) {
                AppUtils.showMessage(LoginActivity.this,
                        LoginActivity.this.getString(R.string.illegal_password), LoginActivity
                                .this.getString(R.string.you_must_enter_a_password_for_your_account));
            } else if (!AppUtils.isValidPassword(passwordField.getText().toString())) {
                AppUtils.showMessage(LoginActivity.this,
                        LoginActivity.this.getString(R.string.illegal_password), LoginActivity
                                .this.getString(R.string.your_password_must_be_between_));
            } else {
                // email may hold a nickname and is lower-cased either way. Input with "@" goes to
                // registerAccount and anything else to loginAccount. Both report to the shared
                // loginCallback.
                final String email = emailField.getText().toString().toLowerCase();
                final String password = passwordField.getText().toString();

                if (isEmail) {
                    AccountService.registerAccount(LoginActivity.this, email,
                            password, loginCallback);
                } else {
                    AccountService.loginAccount(LoginActivity.this, email,
                            password, loginCallback);
                }
            }
        }
    }

    private class ResetPasswordClickListener implements OnClickListener {
        public void onClick(View v) {
            // Opens PasswordResetActivity without finishing this one, so back returns to the login
            // screen.
            startActivity(
                    new Intent(getApplicationContext(), PasswordResetActivity.class));
        }
    }

    /**
     * The cache key is derived from the email. The dialog is bound to this activity and is handed
     * to the task, which holds it only through a weak reference.
     */
    public void loadProfile(String email) {
        String fileName = AppUtils.toCacheKey(email);
        ProgressDialog pd = new ProgressDialog(this);
        profileTask = new ProfileLoadTask(this, fileName, email, pd);
        profileTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before initViews so that it exists before any click can send a request whose
        // reply is posted to it.
        mainHandler = new Handler(getMainLooper());
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the layout's views and drops the view references, so nothing below can use
        // these fields after destruction.
        AppUtils.releaseView(relativeLayout);
        relativeLayout = null;
        emailField = null;
        resetPasswordButton = null;
        loginButton = null;
        passwordField = null;
    }

    /**
     * Static and holding only weak references, so a running download does not keep a destroyed
     * activity alive.
     */
    static class ProfileLoadTask extends AsyncTask<String, String, Bitmap> {

        private final WeakReference<LoginActivity> activityRef;
        private final WeakReference<ProgressDialog> dialogRef;

        private final String cacheKey;
        private final String email;

        public ProfileLoadTask(LoginActivity context, String cacheKey, String email,
                               ProgressDialog dialog) {
            activityRef = new WeakReference<>(context);
            dialogRef = new WeakReference<>(dialog);

            this.cacheKey = cacheKey;
            this.email = email;
        }

        @Override
        protected Bitmap doInBackground(String... args) {

            Activity activity = activityRef.get();
            if (activity != null) {
                // Returning null still leads to onPostExecute, which dismisses the dialog and then
                // stops at its own isFinishing check.
                if (activity.isFinishing()) return null;

                // enable_encryption defaults to true and is passed to fetchProfileImage as the
                // public-key flag.
                boolean usePublicKey =
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true);

                return ProfileImageLoader.getInstance().fetchProfileImage(email, usePublicKey);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            ProgressDialog dialog = dialogRef.get();
            LoginActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            if (dialog == null) {
                return;
            }

            // The dialog is dismissed before the finishing check, so it is closed even when the
            // activity is closing.
            dialog.dismiss();

            if (activity.isFinishing()) return;

            if (result != null) {
                // The bitmap enters the memory cache only if the disk save reports success. A null
                // result skips caching, but the welcome flow still runs.
                if (BitmapCache.getInstance().saveToDisk(activity, cacheKey, result)) {
                    BitmapCache.getInstance().putInCache(cacheKey, result);
                }
            }

            // The listener keeps a strong reference to the activity until it fires. onComplete
            // opens the root menu and finishes this activity; onFailure falls back to autoLogin.
            WelcomeFlow welcomeFlow = new WelcomeFlow();
            welcomeFlow.init(activity.getApplicationContext());
            welcomeFlow.start(activity, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("email", ""), new WelcomeFlow.WelcomeFlowListener() {
                @Override
                public void onComplete() {
                    activity.startActivity(new Intent("com.ralnovio.reversiworld.activity.RootMenuActivity"));
                    activity.finish();
                }

                @Override
                public void onFailure() {
                    activity.autoLogin();
                }
            });
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only forwards to the superclass; nothing in this task publishes progress.
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            LoginActivity activity = activityRef.get();
            ProgressDialog dialog = dialogRef.get();

            // If either reference has been cleared, no dialog is shown, but doInBackground still
            // runs.
            if (activity == null || dialog == null) {
                return;
            }

            dialog.setMessage(activity.getString(R.string.downloading_profile_data));
            dialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Both branches of the grant check are empty, so the result does not change what happens
        // next.
        switch (requestCode) {
            case REQUEST_CODE_LOCATION_PERMISSION: {
                if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    } else {

                    }
                }

                // Credentials are saved whether or not the permission was granted
                saveCredentials(pendingEmail, pendingNickname, passwordField.getText().toString());

                return;
            }
        }
    }
}
