/*
 * Checks that the rankings sub-menu shows the right title, header and list layout for each
 * rankings entry. The sub-menu is opened with the intent that the main menu's rankings entries
 * start. The second test checks that the screen closes itself when it has no extras or no stored
 * login. Each test stores a login first, and the closing test clears the preferences only after it
 * has taken the entry intent.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingsSubMenuActivityTest extends RankingsTestSupport {

    /**
     * Compares the on-screen title and header texts with the expected strings, then counts the
     * children of the top-rankings container to check that every list was built.
     */
    private static void assertMenu(RankingsSubMenuActivity menu, String title, String header) {
        assertEquals(title, ((TextView) menu.findViewById(R.id.rankingsSubMenuTitle)).getText().toString());
        assertEquals(header, ((TextView) menu.findViewById(R.id.rankingsHeader)).getText().toString());
        // Two top lists, a spacer and two win-ratio lists.
        assertEquals(5, ((LinearLayout) menu.findViewById(R.id.topRankings)).getChildCount());
    }

    @Test
    public void worldCountryAndFriendsMenusOpenWithTheirTitles() {
        storeLogin(store.addAccount("anna@example.com", "anna", "secret1"));
        // The stored locale picks the country menu's name: with it set to SE, the country entry is
        // titled Sweden and its header names Sweden.
        prefs().edit().putString("locale", "SE").commit();
        assertMenu(openSubMenu(WORLD), string(R.string.world), string(R.string.world_top_ranking));
        assertMenu(openSubMenu(FRIENDS), string(R.string.friends), string(R.string.friends_top_rankings));
        assertMenu(openSubMenu(COUNTRY), "Sweden", "Sweden Top Rankings");
    }

    @Test
    public void closesWithoutExtrasOrLogin() {
        storeLogin(store.addAccount("anna@example.com", "anna", "secret1"));
        // Built without an intent from the main menu, so no entry extras reach it; setup() runs
        // the full lifecycle, and the screen must already be finishing afterwards.
        RankingsSubMenuActivity noExtras = Robolectric.buildActivity(RankingsSubMenuActivity.class).setup().get();
        assertTrue(noExtras.isFinishing());
        // The main menu's entry, started after the login is gone.
        Intent world = rankingsEntry(WORLD);
        // Clearing every preference removes the login written by storeLogin above, while the entry
        // intent captured before still carries its extras.
        prefs().edit().clear().commit();
        assertTrue(Robolectric.buildActivity(RankingsSubMenuActivity.class, world).setup().get().isFinishing());
    }
}
