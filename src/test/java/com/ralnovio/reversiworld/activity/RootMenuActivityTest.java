/*
 * Exercises the menu shown without a login. Its create-account and login buttons open the login
 * screen under two actions. The guest button asks for confirmation, requests location, and
 * registers a guest account on the server before opening the main menu. The three buttons are
 * disabled while a choice is in progress. They come back when the guest prompt is cancelled or
 * registration fails, but stay disabled for a blocked device. Registration runs in the background,
 * so tests wait for a started intent or a dialog before checking the store and preferences.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.ralnovio.reversiworld.AppTestSupport;
import com.ralnovio.reversiworld.GCMIntentService;
import com.ralnovio.reversiworld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class RootMenuActivityTest extends AppTestSupport {

    private static final String ACTION = "com.ralnovio.reversiworld.activity.";
    /**
     * The device name the test expects the app to send; it is put on the store's blocked-device
     * list and compared with the account's deviceName.
     */
    private static final String DEVICE = Build.BRAND + " " + Build.MODEL;

    private RootMenuActivity activity;

    private RootMenuActivity start() {
        activity = Robolectric.buildActivity(RootMenuActivity.class,
                new Intent(ACTION + "RootMenuActivity")).setup().get();
        return activity;
    }

    // Taps "play as guest" and answers the confirm dialog with the given button.
    private void guest(int button) {
        activity.findViewById(R.id.guest).performClick();
        // All three buttons are already disabled while the confirmation is open.
        assertButtonsEnabled(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever the answer posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertButtonsEnabled(boolean enabled) {
        for (int id : new int[]{R.id.create_account, R.id.login, R.id.guest}) {
            assertEquals(enabled, activity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void createAccountAndLoginOpenTheLoginScreen() {
        start();
        String[] actions = {"CREATE_ACCOUNT", "LOGIN"};
        int[] buttons = {R.id.create_account, R.id.login};
        // Both buttons resolve to the same login activity; only the action differs, and each
        // button disables itself once tapped.
        for (int i = 0; i < 2; i++) {
            View button = activity.findViewById(buttons[i]);
            button.performClick();
            assertFalse(button.isEnabled());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(ACTION + actions[i], next.getAction());
            assertEquals(LoginActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        }
    }

    @Test
    public void guestWithLocationRegistersAndOpensTheMainMenu() {
        // With location granted, no permission request interrupts the flow.
        grantLocation();
        start();
        guest(DialogInterface.BUTTON_POSITIVE);
        Intent next = waitForStarted(activity);
        assertEquals(ACTION + "MainMenuActivity", next.getAction());
        assertTrue(activity.isFinishing());
        Store.Account account = store.account(prefs().getString("email", ""));
        assertTrue(account.guest);
        assertEquals(account.nickname, prefs().getString("nickname", null));
        assertEquals(account.password, prefs().getString("password", null));
        // The guest gets a 10-character password, and the same nickname and password are stored
        // locally for later logins.
        assertEquals(10, account.password.length());
        assertEquals(DEVICE, account.deviceName);
        assertTrue(prefs().getBoolean("guest_account_created", false));
    }

    @Test
    public void theGuestsMainMenuRegistersWithGcmAndTheServerGetsTheId() {
        grantLocation();
        start();
        guest(DialogInterface.BUTTON_POSITIVE);
        Robolectric.buildActivity(MainMenuActivity.class, waitForStarted(activity)).setup();
        // runStartedPushService runs the service the main menu started, which leads to GCM
        // registration and the id reaching the server.
        runStartedPushService();
        Store.Account account = store.account(prefs().getString("email", ""));
        waitFor(() -> GCMRegistrar.isRegisteredOnServer(RuntimeEnvironment.getApplication()));
        assertEquals(prefs().getString("registration_id", null), account.deviceToken);
        // The stored registration id and the server's device token must match, and the token must
        // begin with SENDER_ID.
        assertTrue(account.deviceToken.startsWith(GCMIntentService.SENDER_ID));
    }

    @Test
    public void cancelledGuestPromptEnablesTheButtonsAgain() {
        start();
        guest(DialogInterface.BUTTON_NEGATIVE);
        assertButtonsEnabled(true);
        assertTrue(store.accounts.isEmpty());
    }

    @Test
    public void deniedLocationStillRegistersButABlockedDeviceIsRefused() {
        // Listing this device's name as blocked makes the server refuse the registration.
        store.blockedDevices.add(DEVICE);
        start();
        guest(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission()
                .requestedPermissions[0]);
        // Denying location does not stop registration; the request still reaches the server and is
        // refused there.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> dialogsWithMessage("This device has been misusing Tabletop Arena and may no longer connect.") == 1);
        // After the refusal the buttons stay disabled and no login is stored.
        assertButtonsEnabled(false);
        assertFalse(prefs().contains("email"));
    }

    @Test
    public void guestLimitShowsAMessageAndEnablesTheButtons() throws Exception {
        // A limit of zero guests per device refuses the registration at once.
        store.guestsPerDevice = 0;
        grantLocation();
        start();
        guest(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogsWithMessage(
                "This device may not register another guest account right now. Please try again later.") == 1);
        assertButtonsEnabled(true);
        assertFalse(activity.isFinishing());
        // So does a registration that fails to reach the server.
        unreachableServer();
        guest(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.findViewById(R.id.guest).isEnabled());
        assertButtonsEnabled(true);
    }
}
