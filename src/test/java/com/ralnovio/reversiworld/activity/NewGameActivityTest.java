/*
 * Robolectric tests for NewGameActivity as the lobby's new-game button opens it. They cover
 * inviting an opponent by nickname, an unknown opponent, and random matching, reading results from
 * the Store's games and randomRequests. The free-version game limit is checked in the lobby
 * itself, before the screen would open.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ralnovio.reversiworld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class NewGameActivityTest extends LobbyTestSupport {

    // The new-game screen as the lobby's button opens it.
    private NewGameActivity openNewGame(GamesActivity lobby) {
        lobby.findViewById(R.id.newgame).performClick();
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        assertEquals(ACTION + "NEW_GAME", intent.getAction());
        // Checks that the NEW_GAME action resolves through the manifest before building the screen
        // with that same intent.
        assertResolves(intent);
        return Robolectric.buildActivity(NewGameActivity.class, intent).setup().get();
    }

    @Test
    public void inviteByNickname() {
        twoPlayers();
        NewGameActivity screen = openNewGame(openLobby());
        ((EditText) screen.findViewById(R.id.opponent)).setText("bert");
        screen.findViewById(R.id.invite).performClick();
        waitFor(screen::isFinishing);
        assertEquals(string(R.string.game_invitation_was_sent), ShadowToast.getTextOfLatestToast());
        // The store holds only this one game, so the first value is it.
        Store.Game game = store.games.values().iterator().next();
        // The inviter plays black and the invitee white.
        assertEquals(anna.email, game.black);
        assertEquals(bert.email, game.white);
        assertEquals(Store.Game.INVITATION, game.status);
    }

    @Test
    public void unknownPlayerIsReported() {
        twoPlayers();
        NewGameActivity screen = openNewGame(openLobby());
        ((EditText) screen.findViewById(R.id.opponent)).setText("nobody@example.com");
        screen.findViewById(R.id.invite).performClick();
        assertEquals(String.format(string(R.string.player_is_not_register), "nobody@example.com"), waitForDialogMessage());
        assertTrue(store.games.isEmpty());
    }

    @Test
    public void randomRequestsAreListedThenMatched() {
        twoPlayers();
        NewGameActivity screen = openNewGame(openLobby());
        screen.findViewById(R.id.randomGame).performClick();
        waitFor(screen::isFinishing);
        // The saved lobby update time is cleared before the lobby reopens, so that its lists show
        // the request just made.
        prefs().edit().remove("gameupdate_time").commit();
        GamesActivity lobby = openLobby();
        assertEquals(1, list(lobby, R.id.gameRequestedRandom).getChildCount());
        // bert's request meets anna's: a game with anna as black.
        storeLogin(bert);
        // Built without an intent, unlike the screen opened through the lobby.
        screen = Robolectric.buildActivity(NewGameActivity.class).setup().get();
        screen.findViewById(R.id.randomGame).performClick();
        waitFor(screen::isFinishing);
        Store.Game game = store.games.values().iterator().next();
        assertEquals(anna.email, game.black);
        assertEquals(Store.Game.RUNNING, game.status);
        // A match consumes the waiting request, leaving the queue empty.
        assertTrue(store.randomRequests.isEmpty());
    }

    @Test
    public void newGameAtTheGameLimitIsRefused() {
        twoPlayers();
        // Twenty running games put anna at the limit that the refusal message states as 20.
        for (int i = 0; i < 20; i++) {
            game(bert, anna, Store.Game.RUNNING);
        }
        GamesActivity lobby = openLobby();
        lobby.findViewById(R.id.newgame).performClick();
        assertEquals(String.format(string(R.string.we_are_sorry), 20) + " " + string(R.string._in_the_free_version),
                waitForDialogMessage());
        // The refused click starts no activity.
        assertEquals(null, shadowOf(lobby).getNextStartedActivity());
    }
}
