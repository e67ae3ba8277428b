/*
 * Tests the in-game chat between anna and bert: sending messages, the unread count shown in the
 * opponent's lobby, and what happens when the server refuses a send or a read. Before each test a
 * running game between the two is created and the chat preference is switched on. A chat is
 * reached either through the game menu (chatFromGame) or from a hand-built CHAT intent (openChat),
 * which allows pairs and passwords the menu path can't give. IntCache holds unread counts keyed by
 * the sender's email, and ChatStore holds the device's saved chat for each game.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
public class ChatActivityTest extends LobbyTestSupport {

    /**
     * Created fresh before each test.
     */
    private Store.Game game;

    @Before
    public void twoPlayersInAGameWithChatOn() {
        twoPlayers();
        game = game(anna, bert, Store.Game.RUNNING);
        prefs().edit().putBoolean("chat", true).commit();
    }

    // The chat as the game menu's chat item opens it.
    private ChatActivity chatFromGame(Store.Account player) {
        ReversiGameActivity screen = open(player, game.id);
        // Item 2 of the game menu is the chat entry; choose clicks it and then presses OK.
        choose(menu(screen), 2);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        // Checks that the intent resolves to a declared activity before it is built, so a broken
        // action or extra fails here.
        assertResolves(chat);
        return Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
    }

    // The CHAT intent as ReversiGameActivity.openChat builds it, for anna and a pair the game menu can't give.
    private ChatActivity openChat(Store.Account from, Store.Account to) {
        Intent intent = new Intent(ACTION + "CHAT");
        intent.putExtra("gameID", game.id);
        intent.putExtra("FROM_ACTIVITY", ACTION + "REVERSIGAME");
        intent.putExtra("messageFromID", from.email);
        intent.putExtra("messageToID", to.email);
        intent.putExtra("messageToEmail", to.email);
        intent.putExtra("messageToNickname", to.nickname);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static LinearLayout messages(ChatActivity chat) {
        return (LinearLayout) chat.findViewById(R.id.chat_messages);
    }

    private static String message(ChatActivity chat, int index) {
        return ((TextView) messages(chat).getChildAt(index)).getText().toString();
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
    }

    @Test
    public void twoMessagesFromTheGameReachTheOpponentsLobbyAndChat() {
        ChatActivity chat = chatFromGame(anna);
        send(chat, "Hello");
        // Each send waits for its row to appear, so the second message is sent only after the
        // first has landed and the order is fixed.
        waitFor(() -> messages(chat).getChildCount() == 1);
        // The text contains '|', the same character the stored chat uses between sender and
        // message, so the final checks show it survives both the server and the device store.
        send(chat, "Good game | so far");
        waitFor(() -> messages(chat).getChildCount() == 2);
        // A successful send clears the input.
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());

        // Bert's lobby counts them and marks the game's row.
        storeLogin(bert);
        // The cached list is anna's: fetch his.
        prefs().edit().remove("gameupdate_time").commit();
        GamesActivity lobby = openLobby();
        // Bert's unread count is kept under the sender's email, anna's, and reaches 2, one per
        // message.
        waitFor(() -> IntCache.getInstance().get(anna.email) == 2);
        // The counts may land after the rows were drawn; a pull redraws them from the cached list.
        GamesActivityTest.pull(lobby);
        // The row is found at position 0 of bert's their-turn section, and its message marker
        // becomes visible.
        waitFor(() -> list(lobby, R.id.gameTheirTurn).getChildAt(0).findViewById(R.id.message).getVisibility() == View.VISIBLE);

        // His chat shows both and resets the count.
        ChatActivity theirs = chatFromGame(bert);
        // The device's stored chat shows at once: wait for the server's reply.
        waitFor(() -> IntCache.getInstance().get(anna.email) == 0);
        assertEquals(2, messages(theirs).getChildCount());
        assertEquals("Hello", message(theirs, 0));
        assertEquals("Good game | so far", message(theirs, 1));
        // The device store keeps one line per message, so the two messages give two lines.
        assertEquals(2, new ChatStore(theirs).load(game.id).split("\n").length);
    }

    @Test
    public void aRefusedMessageShowsTheErrorAndKeepsTheText() {
        // Carl plays no part in the game, and the server refuses the message.
        Store.Account carl = store.addAccount("carl@example.com", "carl", "secret3");
        ChatActivity chat = openChat(anna, carl);
        send(chat, "Hello");
        assertEquals(string(R.string.chat_message_not_sent), waitForDialogMessage());
        assertEquals("Hello", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
        // The server's message list stays empty.
        assertTrue(store.messages.isEmpty());
    }

    @Test
    public void aRefusedReadKeepsTheStoredChatAndTheUnreadCount() {
        // Pre-stores two messages in the email|text line format, and sets an unread count of 1
        // from bert.
        new ChatStore(RuntimeEnvironment.getApplication()).save(game.id, bert.email + "|Hi\n" + anna.email + "|Hello\n");
        IntCache.getInstance().put(bert.email, 1);
        // Changing the server-side password makes the server refuse every request anna sends.
        anna.password = "changed";
        ChatActivity chat = openChat(anna, bert);
        // The stored chat is drawn without waiting for the server.
        assertEquals(2, messages(chat).getChildCount());
        send(chat, "Anyone?");
        waitForDialogMessage();
        assertEquals(2, messages(chat).getChildCount());
        // The refused read leaves both the shown rows and the unread count unchanged.
        assertEquals(1, IntCache.getInstance().get(bert.email));
    }
}
