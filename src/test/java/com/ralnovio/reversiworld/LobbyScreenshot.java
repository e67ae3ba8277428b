package com.ralnovio.reversiworld;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnovio.reversiworld.activity.GamesActivity;
import com.ralnovio.reversiworld.activity.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import gameserver.Store;

/**
 * Not a test: opens the lobby of a player with games in every section and saves its picture as
 * target/screens/lobby.png. Run with: mvn -B test -Dtest=LobbyScreenshot
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class LobbyScreenshot extends AppTestSupport {

    @Test
    public void lobby() throws Exception {
        Store.Account anna = store.addAccount("anna@example.com", "anna", "secret1");
        Store.Account bert = store.addAccount("bert@example.com", "bert", "secret2");
        storeLogin(anna);
        store.addGame(anna.email, bert.email).status = Store.Game.RUNNING;
        store.addGame(bert.email, anna.email).status = Store.Game.RUNNING;
        Store.Game finished = store.addGame(anna.email, bert.email);
        finished.status = Store.Game.FINISHED;
        finished.winner = anna.email;
        store.addGame(bert.email, anna.email);
        store.addGame(anna.email, bert.email);
        store.randomRequests.add(anna.email);
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        GamesActivity lobby = Robolectric.buildActivity(GamesActivity.class).setup().visible().get();
        waitFor(() -> prefs().getLong("gameupdate_time", 0) > 0);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        StartApp.save(lobby.getWindow().getDecorView(), "lobby");
    }
}
