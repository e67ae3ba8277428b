/*
 * Seeds the server's store with two accounts and games in several states, logs one player in, and
 * opens a screen under Robolectric with native graphics in a 360 by 900 dp configuration. The
 * screen's picture is then saved through StartApp.save. Each test runs the main looper for a fixed
 * time, so replies and images that arrive late still appear in the picture.
 */
package com.ralnovio.reversiworld;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralnovio.reversiworld.activity.GamesActivity;
import com.ralnovio.reversiworld.activity.MainMenuActivity;
import com.ralnovio.reversiworld.activity.ReversiGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import gameserver.Store;

/**
 * Not tests: open the lobby of a player with games in every section, and a game in the middle,
 * and save their pictures as target/screens/lobby.png and game.png. Run with:
 * mvn -B test -Dtest=Screenshots
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class Screenshots extends AppTestSupport {

    @Test
    public void lobby() throws Exception {
        Store.Account anna = store.addAccount("anna@example.com", "anna", "secret1");
        Store.Account bert = store.addAccount("bert@example.com", "bert", "secret2");
        storeLogin(anna);
        // Games running in both directions, a finished game with a winner, two games left at
        // addGame's default status, and a pending random request fill the lobby's sections.
        store.addGame(anna.email, bert.email).status = Store.Game.RUNNING;
        store.addGame(bert.email, anna.email).status = Store.Game.RUNNING;
        Store.Game finished = store.addGame(anna.email, bert.email);
        finished.status = Store.Game.FINISHED;
        finished.winner = anna.email;
        store.addGame(bert.email, anna.email);
        store.addGame(anna.email, bert.email);
        store.randomRequests.add(anna.email);
        // The main menu is set up and dropped before the lobby opens.
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        GamesActivity lobby = Robolectric.buildActivity(GamesActivity.class).setup().visible().get();
        // Waits until the app has stored a gameupdate_time.
        waitFor(() -> prefs().getLong("gameupdate_time", 0) > 0);
        // About one more second of looper runs, 50 times 20 ms, before the picture is taken.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        StartApp.save(lobby.getWindow().getDecorView(), "lobby");
    }

    @Test
    public void game() throws Exception {
        Store.Account anna = store.addAccount("anna@example.com", "anna", "secret1");
        Store.Account bert = store.addAccount("bert@example.com", "bert", "secret2");
        storeLogin(anna);
        Store.Game game = store.addGame(anna.email, bert.email);
        game.status = Store.Game.RUNNING;
        // A few moves in, black to move.
        game.board = "0000000000000000000100000001100000022200000020000000000000000000";
        // Opens the game screen by its action, with the game id as an extra.
        Intent intent = new Intent("com.ralnovio.reversiworld.activity.REVERSIGAME")
                .putExtra(ReversiGameActivity.GAME_ID_EXTRA, game.id);
        ReversiGameActivity screen = Robolectric.buildActivity(ReversiGameActivity.class, intent).setup().visible().get();
        // About two seconds of looper runs, 100 times 20 ms.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        StartApp.save(screen.getWindow().getDecorView(), "game");
    }
}
