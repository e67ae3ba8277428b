package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.AppTestSupport;
import com.ralnovio.reversiworld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RankingsSubMenuActivityTest extends AppTestSupport {

    // As the main menu starts it.
    private static RankingsSubMenuActivity start(String type, String countryCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankingsSubMenuActivity.class)
                .putExtra("RANKING_TYPE", type).putExtra("COUNTRY_CODE", countryCode);
        return Robolectric.buildActivity(RankingsSubMenuActivity.class, intent).setup().get();
    }

    private static void assertMenu(RankingsSubMenuActivity menu, String title, String header) {
        assertEquals(title, ((TextView) menu.findViewById(R.id.rankingsSubMenuTitle)).getText().toString());
        assertEquals(header, ((TextView) menu.findViewById(R.id.rankingsHeader)).getText().toString());
        // Two top lists, a spacer and two win-ratio lists.
        assertEquals(5, ((LinearLayout) menu.findViewById(R.id.topRankings)).getChildCount());
    }

    @Test
    public void worldCountryAndFriendsMenusOpenWithTheirTitles() {
        storeLogin(store.addAccount("anna@example.com", "anna", "secret1"));
        assertMenu(start("RANKING_TYPE_WORLD", null), string(R.string.world), string(R.string.world_top_ranking));
        assertMenu(start("RANKING_TYPE_FRIEND", null), string(R.string.friends), string(R.string.friends_top_rankings));
        assertMenu(start("RANKING_TYPE_COUNTRY", "SE"), "Sweden", "Sweden Top Rankings");
    }

    @Test
    public void closesWithoutExtrasOrLogin() {
        storeLogin(store.addAccount("anna@example.com", "anna", "secret1"));
        RankingsSubMenuActivity noExtras = Robolectric.buildActivity(RankingsSubMenuActivity.class).setup().get();
        assertTrue(noExtras.isFinishing());
        prefs().edit().clear().commit();
        assertTrue(start("RANKING_TYPE_WORLD", null).isFinishing());
    }
}
