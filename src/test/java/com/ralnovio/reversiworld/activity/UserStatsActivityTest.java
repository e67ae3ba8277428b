/*
 * Opens the player statistics screens as the lobby does and reads their rows back as text. Each
 * test fills the game store, then either opens the lobby or builds the intent itself. It checks
 * the action and that the intent resolves, builds the screen and waits for the expected row count
 * before comparing. An address with no account gets an error dialog that names the nickname, and
 * no rows.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class UserStatsActivityTest extends LobbyTestSupport {

    /**
     * Joins every row's text, with a newline after each; a row that is not a TextView makes the
     * cast throw.
     */
    private static String rows(android.app.Activity screen) {
        LinearLayout rows = screen.findViewById(R.id.statsRows);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            text.append(((TextView) rows.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void ownStatisticsFromTheLobbyHeader() {
        twoPlayers();
        // Worked: one finished game won by anna, one finished with an empty winner and one still
        // running give the Played 2, Won 1, Lost 0, Draws 1 and Active 1 rows below.
        game(anna, bert, Store.Game.FINISHED).winner = anna.email;
        game(bert, anna, Store.Game.FINISHED).winner = "";
        game(anna, bert, Store.Game.RUNNING);
        GamesActivity lobby = openLobby();
        lobby.findViewById(R.id.userStatbg).performClick();
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        assertEquals(ACTION + "USER_STATS", intent.getAction());
        assertResolves(intent);
        UserStatsActivity screen = Robolectric.buildActivity(UserStatsActivity.class, intent).setup().get();
        // The test waits for all eight rows rather than reading them straight after setup.
        waitFor(() -> ((LinearLayout) screen.findViewById(R.id.statsRows)).getChildCount() == 8);
        assertEquals("Level: 1\nPoints: 40\nTitle: Novice\nPlayed games: 2\nWon: 1\nLost: 0\nDraws: 1\nActive games: 1\n",
                rows(screen));
    }

    @Test
    public void unknownPlayerIsReported() {
        twoPlayers();
        Intent intent = new Intent(ACTION + "USER_STATS").putExtra("USER_EMAIL", "gone@example.com")
                .putExtra("USER_NICKNAME", "gone");
        UserStatsActivity screen = Robolectric.buildActivity(UserStatsActivity.class, intent).setup().get();
        assertEquals(String.format(string(R.string.player_is_not_register), "gone"), waitForDialogMessage());
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.statsRows)).getChildCount());
    }

    @Test
    public void pairStatisticsFromTheRowMenu() {
        twoPlayers();
        prefs().edit().putBoolean("pair_statistics", true).commit();
        // Worked: bert wins one game and anna the other, so the pair rows read Played 2, Won 1,
        // Lost 1, Draws 0; the running game adds no row here.
        game(anna, bert, Store.Game.FINISHED).winner = bert.email;
        game(anna, bert, Store.Game.FINISHED).winner = anna.email;
        game(anna, bert, Store.Game.RUNNING);
        GamesActivity lobby = openLobby();
        chooseFromMenu(list(lobby, R.id.gameYourTurn).getChildAt(0), R.string.pair_statistics);
        Intent intent = waitForStarted(lobby);
        assertEquals(ACTION + "PAIR_STATISTICS", intent.getAction());
        assertResolves(intent);
        PairStatisticsActivity screen = Robolectric.buildActivity(PairStatisticsActivity.class, intent).setup().get();
        waitFor(() -> ((LinearLayout) screen.findViewById(R.id.statsRows)).getChildCount() == 4);
        assertEquals("anna against bert", ((TextView) screen.findViewById(R.id.statsTitle)).getText().toString());
        assertEquals("Played games: 2\nWon: 1\nLost: 1\nDraws: 0\n", rows(screen));
    }
}
