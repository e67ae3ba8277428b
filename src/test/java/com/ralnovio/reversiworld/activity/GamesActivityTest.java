package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.AppTestSupport;
import com.ralnovio.reversiworld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class GamesActivityTest extends AppTestSupport {

    private Store.Account anna;
    private Store.Account bert;

    private GamesActivity openLobby() {
        anna = store.addAccount("anna@example.com", "anna", "secret1");
        bert = store.addAccount("bert@example.com", "bert", "secret2");
        storeLogin(anna);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ((LinearLayout) menu.findViewById(R.id.menuItems)).getChildAt(0).performClick();
        Intent play = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(GamesActivity.class, play).setup().get();
    }

    @Test
    public void lobbyListsTheSections() {
        GamesActivity lobby = openLobby();
        Store.Game mine = store.addGame(anna.email, bert.email);
        mine.status = Store.Game.RUNNING;
        LinearLayout yourTurn = lobby.findViewById(R.id.gameYourTurn);
        waitFor(() -> yourTurn.getChildCount() == 1);
    }
}
