/*
 * Plays games through the game screen against the server's Store: opening and drawing a game,
 * waiting for the opponent, previewing and committing moves, passing, and the game-over dialog. It
 * also covers the options menu, resigning, the previous-board overlay and what follows a move for
 * a free user. createGame runs before every test and leaves a running game, so a test either plays
 * from the start board or writes its own board first. Boards are 64-character strings, row by row,
 * with '0' empty, '1' black and '2' white. Many steps complete on a background request, so tests
 * wait with passTimeUntil or waitFor before reading the store.
 */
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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bellemex.AdSpace;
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
 * Two accounts play through the game screen against the stand-in: black Bea and white Wes, each
 * opening the game from its row in the lobby.
 */
@RunWith(RobolectricTestRunner.class)
public class ReversiGameActivityTest extends LobbyTestSupport {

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

    /**
     * Joins eight 8-character rows, so index r * 8 + c is row r, column c; the 19 used below is
     * row 2, column 3.
     */
    private static String board(String... rows) {
        return String.join("", rows);
    }

    @Test
    public void openDrawsTheGameAndAReplyThatDoesNotParseClosesIt() {
        // A 720 x 1280 phone at density 2 has room for the bars at their full height.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        ReversiGameActivity activity = open(black, game.id);
        assertEquals(32 * 2, activity.findViewById(R.id.playerone).getLayoutParams().height);
        assertEquals("Bea", text(activity, R.id.playerone));
        assertEquals("Wes", text(activity, R.id.playertwo));
        assertEquals("2", text(activity, R.id.blackBrickCounter));
        assertEquals("2", text(activity, R.id.whiteBrickCounter));
        assertEquals(activity.getString(R.string.its_your_turn, "Move 1"), text(activity, R.id.gameinfo));
        List<Integer> squares = new ArrayList<>();
        // Each hint view carries its square index as its tag; the four listed are where black may
        // move on the start board.
        for (View hint : hints(activity)) {
            squares.add((Integer) hint.getTag());
        }
        assertEquals(List.of(19, 26, 37, 44), squares);

        // The game is gone by the time the screen loads it.
        Intent deleted = tapRow(black, game.id);
        store.games.remove(game.id);
        assertTrue(start(deleted).isFinishing());
        // Without a game id the screen closes before it binds its views.
        Robolectric.buildActivity(ReversiGameActivity.class, new Intent()).setup().destroy();
    }

    @Test
    public void notYourTurnPollsUntilTheOpponentHasMoved() throws Exception {
        // Admin accounts poll every 10 s.
        Store.Account admin = store.addAccount("ann@ralnovio.com", "Ann", "pw-ann");
        // The admin account is the second player, white, so on the untouched game it is not its
        // turn and no hints are drawn.
        Store.Game adminGame = store.addGame(black.email, admin.email);
        adminGame.status = Store.Game.RUNNING;
        ReversiGameActivity activity = open(admin, adminGame.id);
        assertEquals(string(R.string.not_your_turn), text(activity, R.id.gameinfo));
        assertTrue(hints(activity).isEmpty());

        // The three fields change under the store's monitor, so code that reads the game while
        // holding the same lock sees them together.
        synchronized (store) {
            adminGame.board = board("00000000", "00000000", "00010000", "00011000", "00012000",
                    "00000000", "00000000", "00000000");
            adminGame.lastMove = 19;
            adminGame.turn = 2;
        }
        // Real time is used because the poll runs off the main looper; 15 s covers one 10 s poll,
        // and idling the looper lets the poll's result reach the screen.
        long end = System.currentTimeMillis() + 15000;
        while (hints(activity).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(activity.getString(R.string.its_your_turn, "Move 2"), text(activity, R.id.gameinfo));
        // After the move at 19, black holds 19, 27, 28 and 35.
        assertEquals("4", text(activity, R.id.blackBrickCounter));
    }
    @Test
    public void aMoveIsPreviewedThenCommittedAndTheOpponentSeesIt() throws Exception {
        ReversiGameActivity activity = open(black, game.id);
        // The first tap only previews: the store still has the start board, and the back button
        // becomes enabled.
        hint(activity, 19).performClick();
        assertEquals(Store.START_BOARD, game.board);
        assertTrue(activity.findViewById(R.id.back).isEnabled());

        hint(activity, 19).performClick();
        passTimeUntil(() -> game.turn == 2);
        assertEquals(board("00000000", "00000000", "00010000", "00011000", "00012000",
                "00000000", "00000000", "00000000"), game.board);
        assertEquals(19, game.lastMove);
        // A free user without an ad goes back to the lobby after the transition.
        passTimeUntil(activity::isFinishing);

        ReversiGameActivity opponent = open(white, game.id);
        // The opponent sees four black discs (19, 27, 28, 35) and one white (36), and gets three
        // hints.
        assertEquals("4", text(opponent, R.id.blackBrickCounter));
        assertEquals("1", text(opponent, R.id.whiteBrickCounter));
        assertEquals(3, hints(opponent).size());
    }

    @Test
    public void aTapOnASquareThatFlipsNothingAsksToPass() throws Exception {
        ReversiGameActivity activity = open(black, game.id);
        View square = new View(activity);
        square.setTag(0);
        // Square 0 has no hint view, so the test calls the screen's private cell listener with a
        // view tagged 0; a tap that flips nothing brings up the pass prompt and sends no move.
        View.OnClickListener cellClick = (View.OnClickListener) field(activity, "cellClickListener");
        cellClick.onClick(square);
        assertEquals(string(R.string.its_your_turn_need_to_pass), latestDialogMessage());
        assertEquals(Store.START_BOARD, game.board);
    }

    @Test
    public void withNoLegalMoveThePassDialogSendsAPass() {
        // Black's only disc is walled in by white on the top row; nobody can move.
        game.board = board("12222222", "00000000", "00000000", "00000000", "00000000",
                "00000000", "00000000", "00000000");
        ReversiGameActivity activity = open(black, game.id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.its_your_turn_need_to_pass), latestDialogMessage());
        // The prompt cannot be cancelled, so its positive button is the only way on, and it sends
        // the pass.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> game.turn == 2);
        assertTrue(game.passed);

        // The opponent has no move either: his pass ends the game.
        ReversiGameActivity opponent = open(white, game.id);
        // White has no move either; its pass ends the game, and white, holding seven discs against
        // one, wins.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> game.status == Store.Game.FINISHED);
        assertEquals(white.email, game.winner);
    }

    @Test
    public void theLastMoveEndsTheGameWithTheScoreboardAndARematch() {
        // One empty square left (63): black takes it and flips white's 62.
        game.board = board("11111111", "11111111", "11111111", "11111111", "22222222",
                "22222222", "22222222", "22222120");
        ReversiGameActivity activity = open(black, game.id);
        hint(activity, 63).performClick();
        hint(activity, 63).performClick();
        passTimeUntil(() -> game.status == Store.Game.FINISHED);
        assertEquals(black.email, game.winner);
        passTimeUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog gameOver = ShadowDialog.getLatestDialog();
        // Before the move black has 33 and white 30. Taking 63 flips 62 along the bottom row, 55,
        // 47 and 39 up to the black 31, and 54, 45 and 36 up the diagonal to the black 27. That is
        // seven flips, so 33 + 1 + 7 = 41 and 30 - 7 = 23.
        assertEquals("Bea won the game\nBea: 41\nWes: 23",
                ((TextView) gameOver.findViewById(R.id.message)).getText().toString());
        assertEquals("41", text(activity, R.id.blackBrickCounter));

        ListView choices = gameOver.findViewById(R.id.list);
        // Item 0 of the game-over list saves the scoreboard; item 1, used by rematch, asks for a
        // new game.
        choices.performItemClick(null, 0, 0);
        ((AlertDialog) gameOver).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the save post its toast before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.the_scoreboard_was_saved), ShadowToast.getTextOfLatestToast());

        // The free game limit: 20 running games.
        for (int i = 0; i < 20; i++) {
            // Twenty running games against other addresses reach the limit; this game is finished,
            // so it does not count.
            store.addGame(black.email, "x" + i + "@example.com").status = Store.Game.RUNNING;
        }
        rematch(activity);
        waitFor(() -> string(R.string.you_cannot_start_anymore_games).equals(latestDialogMessage()));
        // Clearing the running games lifts the limit, and removing the opponent's account makes
        // the next rematch fail on the player lookup instead.
        store.games.values().removeIf(g -> g.status == Store.Game.RUNNING);
        store.accounts.remove(white.email);
        rematch(activity);
        waitFor(() -> "Could not find information about the other player.".equals(latestDialogMessage()));
        store.accounts.put(white.email, white);
        rematch(activity);
        waitFor(activity::isFinishing);
        assertEquals(string(R.string.game_invitation_was_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(2, store.games.size());
        // The twenty filler games were added after this game, so the rematch is expected under the
        // twenty-first id after it, with the same opponent as white.
        assertEquals(white.email, store.games.get(game.id + 21).white);
    }

    /**
     * Reopens the game-over dialog through the screen's private method, picks the rematch item and
     * confirms; the result arrives later, so callers wait for it.
     */
    private void rematch(ReversiGameActivity activity) {
        try {
            call(activity, "showGameOverDialog");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Dialog gameOver = ShadowDialog.getLatestDialog();
        ((ListView) gameOver.findViewById(R.id.list)).performItemClick(null, 1, 1);
        ((AlertDialog) gameOver).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theMenuAddsAFriendSavesTheScoreboardAndRefusesChatWhenOff() {
        ReversiGameActivity activity = open(black, game.id);
        // Menu positions: 0 adds the opponent as a friend, 1 saves the scoreboard, 2 opens chat, 3
        // resigns.
        choose(menu(activity), 0);
        assertEquals("Wes was added to your friends list.", waitForDialogMessage());
        assertTrue(black.friends.contains(white.email));

        choose(menu(activity), 1);
        assertEquals(string(R.string.the_scoreboard_was_saved), ShadowToast.getTextOfLatestToast());

        // With chat on, the menu opens the chat (ChatActivityTest); off, it refuses.
        choose(menu(activity), 2);
        assertEquals(string(R.string.chat_is_disabled_info), latestDialogMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resignAsksFirstAndAFourthResignADayIsRefused() {
        // Three resigns already recorded for today put the count at the daily limit, so after the
        // warning this one is refused and the game stays running.
        prefs().edit().putString(Preferences.LAST_RESIGNED_DATE, DateUtils.currentDateString())
                .putInt(Preferences.NUMBER_OF_RESIGNS, 3).commit();
        ReversiGameActivity activity = open(black, game.id);
        choose(menu(activity), 3);
        assertEquals(string(R.string.you_will_be_punished), latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> string(R.string.only_three_resigns_per_day).equals(latestDialogMessage()));
        assertEquals(Store.Game.RUNNING, game.status);

        // With two recorded, the resign goes through, finishes the game for the opponent and
        // raises the count to three.
        prefs().edit().putInt(Preferences.NUMBER_OF_RESIGNS, 2).commit();
        choose(menu(activity), 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Store.Game.FINISHED, game.status);
        assertEquals(white.email, game.winner);
        assertEquals(3, prefs().getInt(Preferences.NUMBER_OF_RESIGNS, 0));

        // The opponent sees the resignation.
        open(white, game.id);
        assertEquals("Bea resigned from game",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void theLastMoveMarkerShowsThePreviousBoard() {
        // The store holds the boards before and after black's move at 19, with white to move,
        // which is when the last-move marker appears.
        game.previousBoard = Store.START_BOARD;
        game.board = board("00000000", "00000000", "00010000", "00011000", "00012000",
                "00000000", "00000000", "00000000");
        game.lastMove = 19;
        game.turn = 2;
        ReversiGameActivity activity = open(white, game.id);
        View marker = activity.findViewById(R.id.lastDraw);
        assertEquals(View.VISIBLE, marker.getVisibility());
        marker.performClick();
        View overlay = activity.findViewById(R.id.previousGameBoard);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Square 19 is row 2, column 3 counted from zero; the expected arguments are 3 and 4.
        assertEquals(activity.getString(R.string.the_board_looked_like_this_before, "Bea", string(R.string.black), 3, 4),
                ((TextView) overlay.findViewById(R.id.previous_text)).getText().toString());
        // The text and board, then a view on each square.
        assertEquals(1 + 64, ((ViewGroup) overlay).getChildCount());
    }

    @Test
    public void afterAMoveAFreeUserSeesTheTakeoverAdThenTheLobby() throws Exception {
        // The logged-in free account gets the takeover ad after its move instead of going straight
        // back to the lobby.
        logIn(black);
        ReversiGameActivity activity = open(black, game.id);
        hint(activity, 19).performClick();
        hint(activity, 19).performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The ad is added as a second child of the content view, and the screen stays open until
        // it is tapped.
        passTimeUntil(() -> content.getChildCount() == 2);
        assertFalse(activity.isFinishing());
        content.getChildAt(1).performClick();
        passTimeUntil(activity::isFinishing);
        assertEquals(2, game.turn);
    }

    @Test
    public void inABellemexCountryTheBellemexTakeoverShowsThenTheLobby() throws Exception {
        // Sweden takes the Bellemex format of the configured slot, not Facebook's.
        prefs().edit().putString("locale", "SE").commit();
        logIn(black);
        ReversiGameActivity activity = open(black, game.id);
        hint(activity, 19).performClick();
        hint(activity, 19).performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        passTimeUntil(() -> content.getChildCount() == 2);
        ViewGroup ad = (ViewGroup) content.getChildAt(1);
        // The overlay's first child is the ad view and its second closes it; once closed, the
        // overlay is removed from the content view.
        assertTrue(ad.getChildAt(0) instanceof AdSpace);
        assertFalse(activity.isFinishing());
        ad.getChildAt(1).performClick();
        passTimeUntil(activity::isFinishing);
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void withoutAnAdTheDelaySplashShowsUnlessRemoved() {
        // A delay frequency of 1 makes the splash follow this move, since no ad is shown.
        prefs().edit().putInt("delay_frequency", 1).commit();
        ReversiGameActivity activity = open(black, game.id);
        hint(activity, 19).performClick();
        hint(activity, 19).performClick();
        passTimeUntil(activity::isFinishing);
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACTION + "ADSPLASH", splash.getAction());
        AdSplashActivity screen = Robolectric.buildActivity(AdSplashActivity.class, splash).setup().get();
        assertEquals(string(R.string.adsplash_wait), ((TextView) screen.findViewById(R.id.adsplash_text)).getText().toString());
        // The splash stays open for more than four and at most six seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());

        // removedelay: no splash.
        prefs().edit().putBoolean("removedelay", true).commit();
        // Resets the turn and board so black can play 19 again on a new screen.
        game.turn = 1;
        game.board = Store.START_BOARD;
        ReversiGameActivity again = open(black, game.id);
        hint(again, 19).performClick();
        hint(again, 19).performClick();
        passTimeUntil(again::isFinishing);
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
