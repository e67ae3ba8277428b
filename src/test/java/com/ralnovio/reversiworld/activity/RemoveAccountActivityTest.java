/*
 * Drives the account removal screen, reached from the account settings menu, with data spread over
 * the server store, the login preferences, the chat store and a local file. Confirming the prompt
 * must wipe all of it and restart the app. Cancelling must close the screen and keep everything.
 * Each test calls openWithData first; it creates the accounts and leaves open the confirmation
 * dialog that confirm and clickDialogButton answer.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.chat.ChatStore;
import com.ralnovio.reversiworld.utils.LocalStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class RemoveAccountActivityTest extends SettingsTestSupport {

    /**
     * Set by openWithData and read by the assertions afterwards.
     */
    private Store.Account anna;
    private Store.Account bob;

    private RemoveAccountActivity openWithData() {
        anna = store.addAccount("anna@example.com", "anna", "secret1");
        bob = store.addAccount("bob@example.com", "bob", "secret2");
        // A friend link held by the other account, so the removal has to reach into an account
        // other than the removed one.
        bob.friends.add(anna.email);
        store.addGame(anna.email, bob.email);
        storeLogin(anna);
        // Chat history under key 1 and a file written through LocalStore are device data that only
        // a confirmed removal may clear.
        new ChatStore(RuntimeEnvironment.getApplication()).save(1, "hello");
        new LocalStore().save(RuntimeEnvironment.getApplication(), "gameList", "games", false);
        // Item 1 of the account settings list opens this screen; the click on remove_account
        // raises the confirmation dialog the tests answer.
        RemoveAccountActivity screen = openFromAccountSettings(1, RemoveAccountActivity.class);
        screen.findViewById(R.id.remove_account).performClick();
        return screen;
    }

    @Test
    public void confirmingRemovesTheAccountClearsTheDeviceAndRestarts() {
        RemoveAccountActivity screen = openWithData();
        confirm();
        Intent restart = waitForStarted(screen);
        assertEquals(RootActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must clear the task, so no screen from the removed login stays on the back
        // stack.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
        assertNull(store.account(anna.email));
        assertFalse(bob.friends.contains(anna.email));
        assertTrue(store.games.isEmpty());
        assertFalse(prefs().contains("email"));
        assertEquals("", new ChatStore(RuntimeEnvironment.getApplication()).load(1));
        // Checks the whole files directory, so the gameList file saved above, and any other file,
        // must be gone.
        assertEquals(0, RuntimeEnvironment.getApplication().getFilesDir().list().length);
    }

    @Test
    public void cancellingKeepsEverything() {
        RemoveAccountActivity screen = openWithData();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
        // Cancelling only finishes the screen; no restart is started.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(anna, store.account(anna.email));
        assertEquals(anna.email, prefs().getString("email", ""));
        assertEquals("hello", new ChatStore(RuntimeEnvironment.getApplication()).load(1));
    }
}
