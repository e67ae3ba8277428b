/*
 * Robolectric tests for RankingsListActivity as opened from RankingsSubMenuActivity. playGames
 * builds finished games in the Store, open starts the list that a submenu button asks for and
 * waits for its loading dialog to close, and rows and header read what was drawn. Top lists count
 * wins, and ratio lists show wins over games played, with draws counted as played. Each list is
 * limited to the current month, a country or friends. The expected values below are worked out
 * from the games by hand.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.BitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class RankingsListActivityTest extends RankingsTestSupport {

    /**
     * Milliseconds in a day, used to move a game's finish time 60 days back, out of the current
     * month.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Store.Account anna, bert, cara;

    // Anna and Bert in Sweden, Cara in Norway, playing through the game screen. This month: Anna
    // beats Bert and Cara, Cara beats Bert, Bert and Cara draw. The games that Bert won twice from
    // Cara and once from Anna are then dated two months back.
    private void playGames() {
        anna = store.addAccount("anna@example.com", "anna", "secret1");
        bert = store.addAccount("bert@example.com", "bert", "secret2");
        cara = store.addAccount("cara@example.com", "cara", "secret3");
        anna.country = "SE";
        bert.country = "SE";
        cara.country = "NO";
        playLastMove(anna, bert, anna);
        playLastMove(cara, anna, anna);
        playLastMove(cara, bert, cara);
        playLastMove(bert, cara, null);
        // playLastMove returns the game, so its finish time can be shifted in place.
        playLastMove(bert, cara, bert).finished -= 60 * DAY;
        playLastMove(cara, bert, bert).finished -= 60 * DAY;
        playLastMove(anna, bert, bert).finished -= 60 * DAY;
        prefs().edit().putString("locale", "SE").commit();
    }

    // Opens the submenu from the main menu's entry, clicks one of its list buttons (0, 1 top
    // lists; 3, 4 win ratios) and starts the list it asks for.
    private static RankingsListActivity open(int entry, int button) {
        RankingsSubMenuActivity menu = openSubMenu(entry);
        ((LinearLayout) menu.findViewById(R.id.topRankings)).getChildAt(button).performClick();
        Intent list = shadowOf(menu).getNextStartedActivity();
        assertEquals(RankingsListActivity.class.getName(), list.getComponent().getClassName());
        RankingsListActivity activity = Robolectric.buildActivity(RankingsListActivity.class, list).setup().get();
        // The loading dialog closes when the reply is in.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        return activity;
    }

    private static LinearLayout list(RankingsListActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.rankingList);
    }

    // "rank. nickname score" of each row.
    private static List<String> rows(RankingsListActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            View row = list(activity).getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.nickname)).getText() + " "
                    + ((TextView) row.findViewById(R.id.totalscore)).getText());
        }
        return rows;
    }

    private static String header(RankingsListActivity activity) {
        return ((TextView) activity.findViewById(R.id.rankingsListHeader)).getText().toString();
    }

    @Test
    public void eachWorldListShowsItsRanking() {
        playGames();
        storeLogin(anna);
        // The all-time ratios open first: each list has its own loader, and one opened later
        // would fetch the same avatars again and replace them in the cache.
        RankingsListActivity ratioAll = open(WORLD, 4);
        assertEquals(string(R.string.win_ratios_all_time), header(ratioAll));
        // Over all time anna wins 2 of 3 for 67%, bert 3 of 6 for 50%, and cara 1 of 5 for 20%,
        // the draw included.
        assertEquals(Arrays.asList("1. anna 67%", "2. bert 50%", "3. cara 20%"), rows(ratioAll));
        // The title line shows the player's country, and the avatar replaces the default icon.
        assertEquals("Norway", ((TextView) list(ratioAll).getChildAt(2).findViewById(R.id.title)).getText().toString());
        ImageView avatar = (ImageView) list(ratioAll).getChildAt(2).findViewById(R.id.image);
        waitFor(() -> {
            Bitmap loaded = BitmapCache.getInstance().getFromCache(AppUtils.toCacheKey(cara.email));
            Drawable shown = avatar.getDrawable();
            // Compares identity, so the drawn bitmap must be the very object in the cache; a later
            // fetch replacing the cached bitmap would break it.
            return loaded != null && shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == loaded;
        });
        RankingsListActivity topMonth = open(WORLD, 0);
        assertEquals(string(R.string.top_rankings_current_month), header(topMonth));
        // This month anna has 2 wins and cara 1; bert has none and gets no row.
        assertEquals(Arrays.asList("1. anna 2", "2. cara 1"), rows(topMonth));
        RankingsListActivity topAll = open(WORLD, 1);
        assertEquals(string(R.string.top_rankings_all_time), header(topAll));
        // The three back-dated wins put bert first over all time.
        assertEquals(Arrays.asList("1. bert 3", "2. anna 2", "3. cara 1"), rows(topAll));
        RankingsListActivity ratioMonth = open(WORLD, 3);
        assertEquals(string(R.string.win_ratios_current_month), header(ratioMonth));
        // This month anna wins 2 of 2, cara 1 of 3, and bert 0 of 3.
        assertEquals(Arrays.asList("1. anna 100%", "2. cara 33%", "3. bert 0%"), rows(ratioMonth));
        // Row 1 is cara with three games this month, the draw included.
        assertEquals("3 played games",
                ((TextView) list(ratioMonth).getChildAt(1).findViewById(R.id.gamePlayed)).getText().toString());
    }

    @Test
    public void countryAndFriendListsHoldOnlyTheirPlayers() {
        playGames();
        anna.friends.add(cara.email);
        storeLogin(anna);
        // The SE list drops cara, but bert keeps 0% from games he played against her.
        assertEquals(Arrays.asList("1. anna 100%", "2. bert 0%"), rows(open(COUNTRY, 3)));
        // Friends are anna and cara, so bert's three wins do not appear.
        assertEquals(Arrays.asList("1. anna 2", "2. cara 1"), rows(open(FRIENDS, 1)));
    }

    @Test
    public void emptyListShowsNoRows() {
        storeLogin(store.addAccount("anna@example.com", "anna", "secret1"));
        // With no games the list has no rows.
        assertEquals(0, list(open(WORLD, 0)).getChildCount());
    }

    @Test
    public void unreachableServerShowsTheConnectionError() throws Exception {
        storeLogin(store.addAccount("anna@example.com", "anna", "secret1"));
        unreachableServer();
        // open still returns because the loading dialog also closes on failure, after which the
        // error dialog shows.
        open(WORLD, 4);
        assertEquals(string(R.string.no_internet_connection), waitForDialogMessage());
    }
}
