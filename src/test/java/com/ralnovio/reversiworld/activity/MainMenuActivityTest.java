/*
 * Robolectric tests open MainMenuActivity with a login saved by AppTestSupport. They check what
 * each of its six rows starts, that a registration_id saved earlier reaches the Store account, and
 * that the menu finishes when no login is saved.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import com.ralnovio.reversiworld.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest extends AppTestSupport {

    @Test
    public void eachEntryOpensItsScreen() {
        storeLogin(store.addAccount("anna@example.com", "anna", "secret1"));
        // The saved locale is what the country ranking entry passes on as COUNTRY_CODE.
        prefs().edit().putString("locale", "SE").commit();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        LinearLayout items = menu.findViewById(com.ralnovio.reversiworld.R.id.menuItems);
        // A fixed count ties row indexes to the checks below; adding a row shifts every index
        // after it.
        assertEquals(6, items.getChildCount());
        Intent[] started = new Intent[6];
        for (int i = 0; i < 6; i++) {
            items.getChildAt(i).performClick();
            // Taking the intent after each click maps click i to intent i; assertResolves checks
            // that the manifest has a target for it.
            started[i] = shadowOf(menu).getNextStartedActivity();
            LobbyTestSupport.assertResolves(started[i]);
        }
        assertEquals(GamesActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("RANKING_TYPE_WORLD", started[1].getStringExtra("RANKING_TYPE"));
        assertEquals("RANKING_TYPE_FRIEND", started[2].getStringExtra("RANKING_TYPE"));
        assertEquals("RANKING_TYPE_COUNTRY", started[3].getStringExtra("RANKING_TYPE"));
        assertEquals("SE", started[3].getStringExtra("COUNTRY_CODE"));
        assertEquals(SettingsActivity.class.getName(), started[4].getComponent().getClassName());
        assertEquals(LobbyTestSupport.ACTION + "MAINSTORE", started[5].getAction());
    }

    @Test
    public void anIdStoredBeforeLoginIsSentToTheServer() {
        Store.Account anna = store.addAccount("anna@example.com", "anna", "secret1");
        storeLogin(anna);
        // Saved before the menu starts; the menu sends it to the server asynchronously, hence the
        // waitFor.
        prefs().edit().putString("registration_id", "reg-123").commit();
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        waitFor(() -> "reg-123".equals(anna.deviceToken));
    }

    @Test
    public void withoutLoginTheMenuCloses() {
        // No storeLogin here, so no credentials are saved.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertTrue(menu.isFinishing());
    }
}
