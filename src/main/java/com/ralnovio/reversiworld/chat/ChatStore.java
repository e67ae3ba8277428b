/*
 * Keeps each game's chat text in a private preferences file, keyed by the game id as a decimal
 * string, so game 42 is stored under "42".
 */
package com.ralnovio.reversiworld.chat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chat messages kept on the device, by game.
 */
public class ChatStore {

    private static final String FILE = "chat";

    private final SharedPreferences store;

    public ChatStore(Context context) {
        store = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // The stored messages of a game, one a line, or "" when there are none.
    public String load(int gameId) {
        return store.getString(String.valueOf(gameId), "");
    }

    public void save(int gameId, String messages) {
        // commit writes synchronously and replaces the game's whole stored text, so callers pass
        // all messages, not just new ones.
        store.edit().putString(String.valueOf(gameId), messages).commit();
    }

    public void clearAll() {
        // Removes every game's messages at once.
        store.edit().clear().commit();
    }
}
