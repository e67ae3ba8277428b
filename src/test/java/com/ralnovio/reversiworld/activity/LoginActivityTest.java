/*
 * Robolectric tests drive LoginActivity through its real views against the gameserver Store that
 * AppTestSupport provides. Each test seeds accounts in the Store, starts the activity with a
 * CREATE_ACCOUNT or LOGIN action, types into the email and password fields and clicks login. It
 * then waits for results to appear in the shared preferences, the Store account, dialogs or the
 * next started activity. Location permission must be granted before the flow reaches it, either up
 * front or by answering the activity's request. A per-device "welcome_flow" entry for the email
 * decides whether a good login shows the welcome dialog.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;

import com.ralnovio.reversiworld.AppTestSupport;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.BitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

    /**
     * Prefix of the intent actions; with "LOGIN", "CREATE_ACCOUNT" or "RootMenuActivity" appended
     * it forms the full action, so renaming one means changing both the suffix here and the
     * expected values below.
     */
    private static final String ACTION = "com.ralnovio.reversiworld.activity.";

    /**
     * Set by start and used by login and the assertions; JUnit builds a new test instance per
     * test, so no activity carries over.
     */
    private LoginActivity activity;

    private LoginActivity start(String action) {
        // setup() runs the lifecycle through resume, so the fields and button exist by the time
        // login fills them.
        activity = Robolectric.buildActivity(LoginActivity.class, new Intent(ACTION + action)).setup().get();
        return activity;
    }

    /**
     * Fills both fields and clicks synchronously: local validation dialogs are visible right after
     * this returns, while server replies arrive later and need waitFor.
     */
    private void login(String emailOrNickname, String password) {
        ((EditText) activity.findViewById(R.id.email_address)).setText(emailOrNickname);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
    }

    // Marks the account as welcomed on this device before, as a returning login is.
    private static void welcomedBefore(Store.Account account) {
        // Keyed by the account email, so it must match the address the login resolves to; commit
        // writes before the activity starts reading.
        RuntimeEnvironment.getApplication().getSharedPreferences("welcome_flow", 0).edit()
                .putBoolean(account.email, true).commit();
    }

    @Test
    public void createAccountRegistersLoadsTheProfileAndWelcomes() {
        // No location grant yet, so the flow stops at the permission request, which is the point
        // the next line waits for.
        start("CREATE_ACCOUNT");
        login("Bob@Example.com", "secret12");
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        Store.Account account = store.account("bob@example.com");
        assertEquals("secret12", account.password);
        grantLocation();
        // Answers the request with the code the activity itself used, so the login continues as if
        // the user had allowed location.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals("bob@example.com", prefs().getString("email", null));
        assertEquals("bob", prefs().getString("nickname", null));
        assertEquals("secret12", prefs().getString("password", null));
        assertTrue(prefs().getBoolean("set_auto_transition_on_startup", false));
        assertEquals(AppUtils.getDefaultLocale(), prefs().getString("locale", null));
        // The device-info login stores the device with the account.
        waitFor(() -> (Build.BRAND + " " + Build.MODEL).equals(account.deviceName));
        // The same version string that bannedVersionGetsTheUpdateAlertAfterLogin lists as banned.
        assertEquals("2.5", account.appVersion);

        String welcome = activity.getString(R.string.welcome_message, "bob");
        // Exactly one welcome dialog, since no welcome_flow entry exists for this email.
        waitFor(() -> dialogsWithMessage(welcome) == 1);
        // The avatar fetched after login is kept both in BitmapCache and as a key.jpg file, under
        // one key made from the lowercased email.
        String key = AppUtils.toCacheKey("bob@example.com");
        assertNotNull(BitmapCache.getInstance().getFromCache(key));
        assertTrue(activity.getFileStreamPath(key + ".jpg").exists());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the start and finish posted by the dialog button have run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ACTION + "RootMenuActivity", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningLoginByNicknameChecksTheSessionInsteadOfWelcoming() {
        Store.Account account = store.addAccount("anna@example.com", "anna", "secret1");
        // The fourth purchase slot is what the premiumApp preference must reflect after login.
        account.purchases[3] = true;
        welcomedBefore(account);
        grantLocation();
        start("LOGIN");
        login("Anna", "secret1");
        // With the welcome skipped, finishing is the only sign that the returning login has
        // completed.
        waitFor(() -> activity.isFinishing());
        assertEquals("anna@example.com", prefs().getString("email", null));
        assertEquals("anna", ((EditText) activity.findViewById(R.id.email_address)).getText().toString());
        assertTrue(prefs().getBoolean("premiumApp", false));
        // The default is true, so the assertion holds only if the flag was actually written as
        // false.
        assertFalse(prefs().getBoolean("is_banned_version", true));
        assertEquals(0, dialogsWithMessage(activity.getString(R.string.welcome_message, "anna")));
    }

    @Test
    public void badInputAndWrongPasswordAreRefused() throws Exception {
        store.addAccount("anna@example.com", "anna", "secret1");
        grantLocation();
        start("LOGIN");
        String badEmail = string(R.string.please_enter_a_valid_email_address);
        // Empty and malformed addresses fail locally, so no server round trip is needed; the
        // second bad address raises the count of that dialog to 2.
        login("", "secret1");
        assertEquals(badEmail, latestDialogMessage());
        login("anna@", "secret1");
        assertEquals(2, dialogsWithMessage(badEmail));
        login("anna@example.com", "");
        assertEquals(string(R.string.you_must_enter_a_password_for_your_account), latestDialogMessage());
        login("anna@example.com", "abc");
        assertEquals(string(R.string.your_password_must_be_between_), latestDialogMessage());
        // A wrong password gets past validation and is refused by the server, which shows the
        // generic connection message and saves nothing.
        login("anna@example.com", "wrong12");
        waitFor(() -> dialogsWithMessage(string(R.string.could_not_connect_try_later)) == 1);
        assertFalse(prefs().contains("email"));
        assertEquals("secret1", store.account("anna@example.com").password);
        // The same valid login then fails with the no-connection message instead.
        unreachableServer();
        login("anna@example.com", "secret1");
        waitFor(() -> dialogsWithMessage(string(R.string.no_internet_connection)) == 1);
    }

    @Test
    public void bannedVersionGetsTheUpdateAlertAfterLogin() {
        store.bannedVersions.add("2.4.1");
        // The list holds the version the app reports, so the login is marked as banned.
        store.bannedVersions.add("2.5");
        welcomedBefore(store.addAccount("anna@example.com", "anna", "secret1"));
        grantLocation();
        start("LOGIN");
        login("anna@example.com", "secret1");
        waitFor(() -> dialogsWithMessage(string(R.string.you_need_to_download_an_update)) == 1);
        assertTrue(prefs().getBoolean("is_banned_version", false));
        // The update alert holds the login screen open instead of moving on.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void blockedSessionLosesItsPreferences() throws Exception {
        Store.Account account = store.addAccount("anna@example.com", "anna", "secret1");
        account.blocked = true;
        // Only saved credentials exist here; autoLogin is invoked directly instead of through the
        // login button.
        storeLogin(account);
        start("LOGIN");
        call(activity, "autoLogin");
        // Even for a blocked account the root menu still starts, but only after the saved login
        // has been removed.
        assertEquals(ACTION + "RootMenuActivity", waitForStarted(activity).getAction());
        assertFalse(prefs().contains("email"));
        assertTrue(activity.isFinishing());
    }
}
