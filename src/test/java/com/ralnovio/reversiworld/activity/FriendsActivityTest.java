/*
 * Tests the friends list and the blocked-players list, both opened from settings. Each test sets
 * up the account's sets directly in the Store, waits for the rows to load, then drives adds and
 * removals through the screen and checks the Store's sets afterwards. Rows are checked by
 * position, and a newly added friend is appended after the existing ones.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnovio.reversiworld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest extends SettingsTestSupport {

    /**
     * Types an address and presses add; whether the player exists is decided by the server.
     */
    private static void addByEmail(FriendsActivity screen, String email) {
        ((EditText) screen.findViewById(R.id.friendEmail)).setText(email);
        screen.findViewById(R.id.addFriend).performClick();
    }

    @Test
    public void friendsAreListedAddedByEmailAndRemoved() {
        Store.Account anna = store.addAccount("anna@example.com", "anna", "secret1");
        store.addAccount("bob@example.com", "bob", "secret2");
        store.addAccount("carl@example.com", "carl", "secret3");
        anna.friends.add("bob@example.com");
        storeLogin(anna);
        // Settings item 1 opens the friends list; item 2 opens the blocked list.
        FriendsActivity screen = openFromSettings(1, FriendsActivity.class);
        LinearLayout list = screen.findViewById(R.id.friendsList);
        // The list fills after the server replies, so the test waits on the row count.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("bob", rowTitle(list, 0));

        addByEmail(screen, "carl@example.com");
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("carl", rowTitle(list, 1));
        assertTrue(anna.friends.contains("carl@example.com"));

        // An unknown address brings up an error dialog and leaves the friends set at two.
        addByEmail(screen, "nobody@example.com");
        assertEquals(string(R.string.no_such_player), waitForDialogMessage());
        assertEquals(2, anna.friends.size());

        // Tapping a row asks for confirmation first, and confirm accepts it before the row goes.
        list.getChildAt(0).performClick();
        confirm();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("carl", rowTitle(list, 0));
        assertFalse(anna.friends.contains("bob@example.com"));
    }

    @Test
    public void blockedPlayersAreListedAndUnblocked() {
        Store.Account anna = store.addAccount("anna@example.com", "anna", "secret1");
        store.addAccount("dave@example.com", "dave", "secret4");
        anna.blockedUsers.add("dave@example.com");
        storeLogin(anna);
        BlockedUsersActivity screen = openFromSettings(2, BlockedUsersActivity.class);
        LinearLayout list = screen.findViewById(R.id.blockedList);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("dave", rowTitle(list, 0));

        // Unblocking follows the same tap-and-confirm path as removing a friend.
        list.getChildAt(0).performClick();
        confirm();
        waitFor(() -> list.getChildCount() == 0);
        assertTrue(anna.blockedUsers.isEmpty());
    }
}
