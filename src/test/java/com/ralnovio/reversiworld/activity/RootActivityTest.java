/*
 * Starts the launcher activity with the package's launch intent and follows where its connection
 * step sends the user. The outcomes are the agreement screen, the main menu for a valid stored
 * login, the root menu otherwise, or an update dialog when the server's version data rejects the
 * installed version. connectToServer is private and is run by reflection after start(). Its result
 * comes from a background request, so each test waits for the started intent or the dialogs. A
 * licence refusal dialog appears on every start, which is why the update cases count two dialogs
 * with the same text.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.ralnovio.reversiworld.AppTestSupport;
import com.ralnovio.reversiworld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest extends AppTestSupport {

    /**
     * Prefix of the app's intent actions; each assertion compares the full action.
     */
    private static final String ACTION = "com.ralnovio.reversiworld.activity.";

    private RootActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the whole create, start and resume lifecycle, which already shows the
        // licence refusal.
        return Robolectric.buildActivity(RootActivity.class, launch).setup().get();
    }

    @Test
    public void startShowsTheLicenceRefusal() {
        start();
        assertEquals(string(R.string.you_need_to_download_an_update), waitForDialogMessage());
    }

    @Test
    public void withoutNetworkConnectClosesTheApp() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RootActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.no_internet_connection), shadowOf(dialog).getMessage().toString());
        View connect = activity.findViewById(R.id.connect);
        // connect stays disabled while the no-connection dialog is open; the dialog's positive
        // button shows and enables it, and pressing connect then closes the app.
        assertFalse(connect.isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> connect.isEnabled() && connect.getVisibility() == View.VISIBLE);
        connect.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreementComesFirstAndAcceptingStoresIt() throws Exception {
        RootActivity activity = start();
        call(activity, "connectToServer");
        Intent agreement = waitForStarted(activity);
        assertEquals(ACTION + "USER_AGREEMENT", agreement.getAction());
        assertResolves(agreement);
        UserAgreementActivity screen = Robolectric.buildActivity(UserAgreementActivity.class, agreement).setup().get();
        screen.findViewById(R.id.accept).performClick();
        assertTrue(prefs().getBoolean("user_eula_accepted", false));
        // Accepting restarts the launcher activity, so the connection runs again with the
        // agreement stored.
        assertEquals(RootActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
    }

    @Test
    public void storedLoginGoesToTheMainMenu() throws Exception {
        Store.Account account = store.addAccount("anna@example.com", "anna", "secret1");
        storeLogin(account);
        // A flag left from a version banned before is cleared when the list no longer names it.
        prefs().edit().putBoolean("is_banned_version", true).commit();
        RootActivity activity = start();
        call(activity, "connectToServer");
        Intent next = waitForStarted(activity);
        assertEquals(ACTION + "MainMenuActivity", next.getAction());
        assertResolves(next);
        // A successful login stores the server address and the account's nickname in the
        // preferences.
        assertEquals(server.address(), prefs().getString("fe_server_ip", null));
        assertEquals("anna", prefs().getString("nickname", null));
    }

    @Test
    public void noStoredLoginGoesToTheRootMenu() throws Exception {
        // With the agreement already accepted and no login stored, the next stop is the root menu.
        prefs().edit().putBoolean("user_eula_accepted", true).commit();
        RootActivity activity = start();
        call(activity, "connectToServer");
        Intent next = waitForStarted(activity);
        assertEquals(ACTION + "RootMenuActivity", next.getAction());
        assertResolves(next);
    }

    @Test
    public void wrongStoredPasswordGoesToTheRootMenu() throws Exception {
        Store.Account account = store.addAccount("anna@example.com", "anna", "secret1");
        storeLogin(account);
        prefs().edit().putString("password", "wrong").commit();
        RootActivity activity = start();
        call(activity, "connectToServer");
        assertEquals(ACTION + "RootMenuActivity", waitForStarted(activity).getAction());
    }

    @Test
    public void blockedAccountLosesItsPreferences() throws Exception {
        Store.Account account = store.addAccount("anna@example.com", "anna", "secret1");
        account.blocked = true;
        storeLogin(account);
        RootActivity activity = start();
        call(activity, "connectToServer");
        assertEquals(ACTION + "RootMenuActivity", waitForStarted(activity).getAction());
        // A blocked login loses its stored email, so the next start has no login to try.
        assertFalse(prefs().contains("email"));
    }

    @Test
    public void olderAppThanTheServersGetsTheUpdateDialog() throws Exception {
        // Newer than the installed 2.5, part by part.
        store.latestVersion = "2.10";
        storeLogin(store.addAccount("anna@example.com", "anna", "secret1"));
        RootActivity activity = start();
        call(activity, "connectToServer");
        // The licence refusal shows the same text; the update dialog is the second.
        waitFor(() -> dialogsWithMessage(string(R.string.you_need_to_download_an_update)) == 2);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // No progress dialog may still be showing beside the update dialog.
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        // Being merely older is not a ban, so the banned flag is cleared and not written again.
        assertFalse(prefs().contains("is_banned_version"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bannedVersionGetsTheUpdateDialog() throws Exception {
        store.bannedVersions.add("2.5");
        storeLogin(store.addAccount("anna@example.com", "anna", "secret1"));
        RootActivity activity = start();
        call(activity, "connectToServer");
        waitFor(() -> dialogsWithMessage(string(R.string.you_need_to_download_an_update)) == 2);
        // A version named in the banned list sets the flag, and in both update cases no other
        // screen is started.
        assertTrue(prefs().getBoolean("is_banned_version", false));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
