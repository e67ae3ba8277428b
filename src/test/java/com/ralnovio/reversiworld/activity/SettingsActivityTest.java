/*
 * Checks the settings list a logged-in player reaches from the main menu. A regular account sees
 * four titled rows, and each row starts an intent that must resolve to the expected screen. A
 * guest account's first row starts a guest action, which opens AccountSettingsActivity with only
 * two rows. The last case removes the stored password after the entry intent is taken, so the list
 * must finish itself during setup.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends SettingsTestSupport {

    @Test
    public void listOpensWithItsRowsAndEachOpensItsScreen() {
        storeLogin(store.addAccount("anna@example.com", "anna", "secret1"));
        SettingsActivity settings = openSettings();
        LinearLayout list = settings.findViewById(R.id.settingsList);
        assertEquals(4, list.getChildCount());
        String[] titles = { string(R.string.account), string(R.string.friends), string(R.string.block_list),
                string(R.string.other) };
        Class<?>[] screens = { AccountSettingsActivity.class, FriendsActivity.class, BlockedUsersActivity.class,
                Preferences.class };
        for (int row = 0; row < 4; row++) {
            assertEquals(titles[row], rowTitle(list, row));
            list.getChildAt(row).performClick();
            // Taking the next started intent also removes it from the queue, so each pass of the
            // loop sees only the intent its own click started.
            Intent started = shadowOf(settings).getNextStartedActivity();
            // Resolving with MATCH_DEFAULT_ONLY goes through the manifest's filters, so the check
            // holds whether the intent names a class or only an action.
            assertEquals(screens[row].getName(), settings.getPackageManager()
                    .resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        }
    }

    @Test
    public void guestAccountGetsTheGuestAccountSettingsWithTheSameRows() {
        storeLogin(store.addAccount("guest1@guest.reversiworld", "Guest1", "pw"));
        SettingsActivity settings = openSettings();
        ((LinearLayout) settings.findViewById(R.id.settingsList)).getChildAt(0).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(ACTION + "GUESTACCOUNTSETTINGS", started.getAction());
        // The same AccountSettingsActivity serves the guest action; it is built from the started
        // intent so it sees that action.
        LinearLayout rows = Robolectric.buildActivity(AccountSettingsActivity.class, started).setup().get()
                .findViewById(R.id.settingsList);
        assertEquals(2, rows.getChildCount());
        assertEquals(string(R.string.about_you), rowTitle(rows, 0));
        assertEquals(string(R.string.remove_account), rowTitle(rows, 1));
    }

    @Test
    public void loggedOutUserIsSentAway() {
        storeLogin(store.addAccount("anna@example.com", "anna", "secret1"));
        Intent entry = settingsEntry();
        // The login is gone by the time the list opens.
        prefs().edit().remove("password").commit();
        // isFinishing right after setup shows the list closed itself while being created.
        assertTrue(Robolectric.buildActivity(SettingsActivity.class, entry).setup().get().isFinishing());
    }
}
