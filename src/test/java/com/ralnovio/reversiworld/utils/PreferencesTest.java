/*
 * Drives the Preferences screen, the fourth settings row, and checks what each checkbox writes to
 * the shared preferences and to the logged-in account in the store. A regular account sees chat
 * but not adminPremium, and a guest sees only sound and push. With push on, the device's current
 * token is stored on the account. Turning push off stores "0" there and changes the device token,
 * and turning it back on stores the new token. Chat shows the agreement dialog on each click, and
 * the answer sets the box, the account and chat_check together.
 */
package com.ralnovio.reversiworld.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.activity.SettingsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends SettingsTestSupport {

    private Preferences open(Store.Account account) {
        storeLogin(account);
        Preferences screen = openFromSettings(3, Preferences.class);
        // Idling runs whatever the screen posted to the main looper while starting, before the
        // test reads anything.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    // Clicks the preference's row in the screen's list, as a tap does.
    private static CheckBoxPreference click(Preferences screen, String key) {
        CheckBoxPreference preference = (CheckBoxPreference) screen.findPreference(key);
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the preference object, and the click is sent with
            // that adapter position.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return preference;
            }
        }
        // A key with no preference, or one not shown in the list, ends here without clicking
        // anything.
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void soundAndPushForARegularAccount() {
        Store.Account anna = store.addAccount("anna@example.com", "anna", "secret1");
        Preferences screen = open(anna);
        assertNotNull(screen.findPreference("chat"));
        assertNull(screen.findPreference("adminPremium"));
        // Push is on by default: opening the screen registers the device's token.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> anna.deviceToken.equals(token));
        assertTrue(prefs().getBoolean("push_notification_check", false));

        click(screen, "sound");
        assertFalse(prefs().getBoolean("sound", true));

        click(screen, "push_notification");
        waitFor(() -> anna.deviceToken.equals("0"));
        assertFalse(prefs().getBoolean("push_notification_check", true));
        // Turning push off also replaces the device's token, and the re-enable below relies on
        // this to register a different value.
        waitFor(() -> !FirebaseInstanceId.getInstance().getToken().equals(token));

        click(screen, "push_notification");
        String newToken = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> anna.deviceToken.equals(newToken));
        assertNotEquals(token, newToken);
    }

    @Test
    public void chatAgreementUnderstoodOrDisabled() {
        Store.Account anna = store.addAccount("anna@example.com", "anna", "secret1");
        Preferences screen = open(anna);
        CheckBoxPreference chat = click(screen, "chat");
        assertEquals(string(R.string.chat_agreement), latestDialogMessage());
        // Declining must leave chat off in the box, on the account and in chat_check, and each of
        // these is checked after the answer.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> !chat.isChecked());
        assertFalse(anna.chatEnabled);
        assertFalse(prefs().getBoolean("chat_check", true));

        click(screen, "chat");
        assertEquals(string(R.string.chat_agreement), latestDialogMessage());
        confirm();
        waitFor(() -> anna.chatEnabled && prefs().getBoolean("chat_check", false));
        assertTrue(chat.isChecked());
    }

    @Test
    public void guestScreenHasNoChatOrAdminFlags() {
        Preferences screen = open(store.addAccount("guest1@guest.reversiworld", "Guest1", "pw"));
        assertNotNull(screen.findPreference("sound"));
        assertNotNull(screen.findPreference("push_notification"));
        assertNull(screen.findPreference("chat"));
        assertNull(screen.findPreference("adminPremium"));
    }
}
