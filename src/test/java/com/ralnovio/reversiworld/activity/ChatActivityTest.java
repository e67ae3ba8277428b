package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.AppTestSupport;
import com.ralnovio.reversiworld.IntCache;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.chat.ChatStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends AppTestSupport {

    private Store.Account anna;
    private Store.Account bert;
    private Store.Game game;

    @Before
    public void twoPlayersInAGame() {
        anna = store.addAccount("anna@example.com", "anna", "secret1");
        bert = store.addAccount("bert@example.com", "bert", "secret2");
        game = store.addGame(anna.email, bert.email);
        game.status = Store.Game.RUNNING;
    }

    // The CHAT intent as ReversiGameActivity.openChat builds it (account ids are emails here).
    private Intent chatIntent(Store.Account from, Store.Account to) {
        Intent intent = new Intent("com.ralnovio.reversiworld.activity.CHAT");
        intent.putExtra("gameID", game.id);
        intent.putExtra("FROM_ACTIVITY", "com.ralnovio.reversiworld.activity.REVERSIGAME");
        intent.putExtra("messageFromID", from.email);
        intent.putExtra("messageToID", to.email);
        intent.putExtra("messageToEmail", to.email);
        intent.putExtra("messageToNickname", to.nickname);
        return intent;
    }

    private ChatActivity openChat(Store.Account from, Store.Account to) {
        storeLogin(from);
        return start(chatIntent(from, to));
    }

    private static ChatActivity start(Intent intent) {
        prefs().edit().putBoolean("chat", true).commit();
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY));
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static LinearLayout messages(ChatActivity chat) {
        return (LinearLayout) chat.findViewById(R.id.chat_messages);
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
    }

    private int unreadTo(Store.Account account) {
        int count = 0;
        for (Store.Message message : store.messages) {
            if (message.to.equals(account.email) && !message.read) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void twoMessagesReachTheOpponentWhoReadsThem() {
        ChatActivity chat = openChat(anna, bert);
        send(chat, "Hello");
        waitFor(() -> messages(chat).getChildCount() == 1);
        send(chat, "Good game | so far");
        waitFor(() -> messages(chat).getChildCount() == 2);
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
        assertEquals(2, unreadTo(bert));

        // Bert's lobby has counted them; his chat shows both and resets the count.
        IntCache.getInstance().put(anna.email, 2);
        ChatActivity theirs = openChat(bert, anna);
        // The device's stored chat shows at once: wait for the server's reply.
        waitFor(() -> IntCache.getInstance().get(anna.email) == 0);
        assertEquals(2, messages(theirs).getChildCount());
        assertEquals("Hello", ((TextView) messages(theirs).getChildAt(0)).getText().toString());
        assertEquals("Good game | so far", ((TextView) messages(theirs).getChildAt(1)).getText().toString());
        assertEquals(0, unreadTo(bert));
        assertEquals(2, new ChatStore(theirs).load(game.id).split("\n").length);
    }

    @Test
    public void aRefusedMessageShowsTheErrorAndKeepsTheText() {
        Store.Account carl = store.addAccount("carl@example.com", "carl", "secret3");
        ChatActivity chat = openChat(anna, carl);
        send(chat, "Hello");
        assertEquals(string(R.string.chat_message_not_sent), waitForDialogMessage());
        assertEquals("Hello", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
        assertTrue(store.messages.isEmpty());
    }

    @Test
    public void aRefusedReadKeepsTheStoredChatAndTheUnreadCount() {
        new ChatStore(RuntimeEnvironment.getApplication()).save(game.id, bert.email + "|Hi\n" + anna.email + "|Hello\n");
        IntCache.getInstance().put(bert.email, 1);
        storeLogin(anna);
        anna.password = "changed";
        ChatActivity chat = start(chatIntent(anna, bert));
        assertEquals(2, messages(chat).getChildCount());
        send(chat, "Anyone?");
        waitForDialogMessage();
        assertEquals(2, messages(chat).getChildCount());
        assertEquals(1, IntCache.getInstance().get(bert.email));
    }
}
