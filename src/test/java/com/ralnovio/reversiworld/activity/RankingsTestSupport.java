/*
 * Shared helpers for the rankings tests, built on the lobby test support. They reach the rankings
 * screens the way a user does: click an item of the main menu, then replay the intent it starts.
 * They also finish real games through the game screen so the rankings have results to show.
 * playLastMove uses the store and login helpers of the parent class, and it returns only once the
 * game is recorded as finished.
 */
package com.ralnovio.reversiworld.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import com.ralnovio.reversiworld.R;

import org.robolectric.Robolectric;

import gameserver.Store;

/**
 * The rankings start at the main menu's entries; their games end through the game screen.
 */
public abstract class RankingsTestSupport extends LobbyTestSupport {

    /**
     * Child positions inside the main menu's menuItems container, not ranking ids; reordering the
     * menu changes which item each one clicks.
     */
    static final int WORLD = 1, FRIENDS = 2, COUNTRY = 3;

    // The intent the main menu's rankings entry (WORLD, FRIENDS, COUNTRY) starts.
    static Intent rankingsEntry(int entry) {
        // A fresh main menu is built on every call, so the click is the only start on it and
        // getNextStartedActivity returns that intent.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ((LinearLayout) menu.findViewById(R.id.menuItems)).getChildAt(entry).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    static RankingsSubMenuActivity openSubMenu(int entry) {
        return Robolectric.buildActivity(RankingsSubMenuActivity.class, rankingsEntry(entry)).setup().get();
    }

    // Black, logged in, plays the last move of a running game through the game screen, and the
    // stand-in's MakeFinalDraw ends it. One square (63) is empty; taking it flips only 62, which
    // leaves black 42, 32 or 22 discs of 64: the winner wins, or nobody (null).
    Store.Game playLastMove(Store.Account black, Store.Account white, Store.Account winner) {
        // The first blackDiscs squares are black, the rest white. For a black win: 37 black
        // squares, then 54, 55 and 61 (all past 37, so white until now) turn black, giving 40;
        // taking 63 and flipping 62 ends 42 to 22. A draw starts at 27 and ends 32 to 32, and a
        // white win starts at 17 and ends 22 to 42.
        int blackDiscs = winner == black ? 37 : winner == null ? 27 : 17;
        char[] board = new char[64];
        for (int i = 0; i < 64; i++) {
            board[i] = i < blackDiscs ? '1' : '2';
        }
        // Square 55 is directly above 63 and 54 is on its up-left diagonal; making both black
        // leaves no white run there, so only 62 flips, held by the black 61. With only 17 black
        // discs, column 7 would otherwise be white from 23 down and the move would flip it.
        board[54] = board[55] = board[61] = '1';
        board[63] = '0';
        Store.Game game = store.addGame(black.email, white.email);
        game.status = Store.Game.RUNNING;
        game.board = new String(board);
        storeLogin(black);
        ReversiGameActivity screen = start(new Intent(ACTION + "REVERSIGAME")
                .putExtra(ReversiGameActivity.GAME_ID_EXTRA, game.id));
        // The one hint on the board: the first tap previews the move, the second commits it.
        hint(screen, 63).performClick();
        hint(screen, 63).performClick();
        // Blocks until the store records the game as finished, so the caller can read its winner
        // and the rankings straight away.
        passTimeUntil(() -> game.status == Store.Game.FINISHED);
        return game;
    }
}
