package com.ralnovio.reversiworld.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.AppTestSupport;
import com.ralnovio.reversiworld.R;

import org.robolectric.Robolectric;

import java.time.Duration;

import gameserver.Store;

/**
 * The rankings start at the main menu's entries; their games end through the game screen.
 */
public abstract class RankingsTestSupport extends AppTestSupport {

    static final int WORLD = 1, FRIENDS = 2, COUNTRY = 3;

    // The intent the main menu's rankings entry (WORLD, FRIENDS, COUNTRY) starts.
    static Intent rankingsEntry(int entry) {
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
        int blackDiscs = winner == black ? 37 : winner == null ? 27 : 17;
        char[] board = new char[64];
        for (int i = 0; i < 64; i++) {
            board[i] = i < blackDiscs ? '1' : '2';
        }
        board[54] = board[55] = board[61] = '1';
        board[63] = '0';
        Store.Game game = store.addGame(black.email, white.email);
        game.status = Store.Game.RUNNING;
        game.board = new String(board);
        storeLogin(black);
        Intent intent = new Intent("com.ralnovio.reversiworld.activity.REVERSIGAME")
                .putExtra(ReversiGameActivity.GAME_ID_EXTRA, game.id);
        ReversiGameActivity screen = Robolectric.buildActivity(ReversiGameActivity.class, intent).setup().get();
        waitFor(() -> !((TextView) screen.findViewById(R.id.gameinfo)).getText().toString().startsWith("Loading"));
        // The one hint on the board (63): the first tap previews the move, the second commits it.
        ViewGroup bricks = screen.findViewById(R.id.gameBoardBricks);
        for (int tap = 0; tap < 2; tap++) {
            for (int i = 0; i < bricks.getChildCount(); i++) {
                if (bricks.getChildAt(i).hasOnClickListeners()) {
                    bricks.getChildAt(i).performClick();
                    break;
                }
            }
        }
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return game.status == Store.Game.FINISHED;
        });
        return game;
    }
}
