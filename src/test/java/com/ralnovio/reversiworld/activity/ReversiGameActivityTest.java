package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.reversiworld.AppTestSupport;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.utils.DateUtils;
import com.ralnovio.reversiworld.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import gameserver.Store;

/**
 * Two accounts play through the game screen against the stand-in: black Bea and white Wes.
 */
@RunWith(RobolectricTestRunner.class)
public class ReversiGameActivityTest extends AppTestSupport {

    private static final String ACTION = "com.ralnovio.reversiworld.activity.";

    private Store.Account black;
    private Store.Account white;
    private Store.Game game;

    @Before
    public void createGame() {
        black = store.addAccount("bea@example.com", "Bea", "pw-bea");
        white = store.addAccount("wes@example.com", "Wes", "pw-wes");
        game = store.addGame(black.email, white.email);
        game.status = Store.Game.RUNNING;
    }

    private ReversiGameActivity open(Store.Account account, int gameId) {
        storeLogin(account);
        Intent intent = new Intent(ACTION + "REVERSIGAME").putExtra(ReversiGameActivity.GAME_ID_EXTRA, gameId);
        ReversiGameActivity activity = Robolectric.buildActivity(ReversiGameActivity.class, intent).setup().get();
        waitFor(() -> activity.isFinishing() || !text(activity, R.id.gameinfo).startsWith("Loading"));
        return activity;
    }

    private static String text(ReversiGameActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The tappable views on the board: the hints of the player's legal moves, by square.
    private static List<View> hints(ReversiGameActivity activity) {
        ViewGroup bricks = activity.findViewById(R.id.gameBoardBricks);
        List<View> hints = new ArrayList<>();
        for (int i = 0; i < bricks.getChildCount(); i++) {
            if (bricks.getChildAt(i).hasOnClickListeners()) {
                hints.add(bricks.getChildAt(i));
            }
        }
        return hints;
    }

    private static View hint(ReversiGameActivity activity, int square) {
        for (View hint : hints(activity)) {
            if (hint.getTag().equals(square)) {
                return hint;
            }
        }
        throw new AssertionError("no hint on " + square);
    }

    // Runs the main looper's clock on (delayed posts) until the condition holds.
    private static void passTimeUntil(java.util.function.BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    private static String board(String... rows) {
        return String.join("", rows);
    }

    private static void choose(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog menu(ReversiGameActivity activity) {
        activity.findViewById(R.id.menu).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void openDrawsTheGameAndAReplyThatDoesNotParseClosesIt() {
        ReversiGameActivity activity = open(black, game.id);
        assertEquals("Bea", text(activity, R.id.playerone));
        assertEquals("Wes", text(activity, R.id.playertwo));
        assertEquals("2", text(activity, R.id.blackBrickCounter));
        assertEquals("2", text(activity, R.id.whiteBrickCounter));
        assertEquals(activity.getString(R.string.its_your_turn, "Move 1"), text(activity, R.id.gameinfo));
        List<Integer> squares = new ArrayList<>();
        for (View hint : hints(activity)) {
            squares.add((Integer) hint.getTag());
        }
        assertEquals(List.of(19, 26, 37, 44), squares);

        assertTrue(open(black, 999).isFinishing());
    }

    @Test
    public void notYourTurnPollsUntilTheOpponentHasMoved() throws Exception {
        // Admin accounts poll every 10 s.
        Store.Account admin = store.addAccount("ann@ralnovio.com", "Ann", "pw-ann");
        Store.Game adminGame = store.addGame(black.email, admin.email);
        adminGame.status = Store.Game.RUNNING;
        ReversiGameActivity activity = open(admin, adminGame.id);
        assertEquals(string(R.string.not_your_turn), text(activity, R.id.gameinfo));
        assertTrue(hints(activity).isEmpty());

        synchronized (store) {
            adminGame.board = board("00000000", "00000000", "00010000", "00011000", "00012000",
                    "00000000", "00000000", "00000000");
            adminGame.lastMove = 19;
            adminGame.turn = 2;
        }
        long end = System.currentTimeMillis() + 15000;
        while (hints(activity).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(activity.getString(R.string.its_your_turn, "Move 2"), text(activity, R.id.gameinfo));
        assertEquals("4", text(activity, R.id.blackBrickCounter));
    }
}
