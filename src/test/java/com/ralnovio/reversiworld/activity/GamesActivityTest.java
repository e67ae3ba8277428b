/*
 * Tests the games lobby. Each test builds accounts and games in the Store and opens the lobby
 * through the main menu with openLobby, which returns once the first list has arrived. It then
 * inspects section headers, rows, dialogs and started intents. Row actions go through
 * chooseForInvitation and chooseFromMenu, and outcomes that depend on a server reply are awaited
 * with waitFor. The tests also cover the list cache behind pull-to-refresh, the game limits,
 * banners for free and premium users, and account rejections that close the lobby.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bellemex.AdSpace;
import com.ralnovio.reversiworld.IntCache;
import com.ralnovio.reversiworld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class GamesActivityTest extends LobbyTestSupport {

    @Test
    public void lobbyShowsEachSectionFromTheServer() throws Exception {
        twoPlayers();
        prefs().edit().putBoolean("sound", true).putBoolean("chat", true).commit();
        // Two running games, one with each player as black, give one row in the your-turn section
        // and one in the their-turn section.
        game(anna, bert, Store.Game.RUNNING);
        game(bert, anna, Store.Game.RUNNING);
        game(anna, bert, Store.Game.FINISHED).winner = anna.email;
        // A game added without a status is an invitation: bert's to anna is received, and anna's
        // to bert is sent.
        store.addGame(bert.email, anna.email);
        store.addGame(anna.email, bert.email);
        store.randomRequests.add(anna.email);
        // One unread message from bert, counted later under his email in IntCache.
        store.messages.add(new Store.Message(1, bert.email, anna.email, "hi"));
        // Newer than the installed 2.5, part by part.
        store.latestVersion = "2.10";
        GamesActivity lobby = openLobby();
        assertEquals(string(R.string.game_invitation) + " (1)", text(lobby, R.id.gameInvitationsHeader));
        assertEquals(string(R.string.your_turn) + " (1)", text(lobby, R.id.yourTurnHeader));
        assertEquals(string(R.string.their_turn) + " (1)", text(lobby, R.id.theirTurnHeader));
        assertEquals(string(R.string.finished_games) + " (1)", text(lobby, R.id.finishedGamesHeader));
        assertEquals(string(R.string.sent_invitation) + " (1)", text(lobby, R.id.mySentInvitationHeader));
        assertEquals(string(R.string.requested_random_games) + " (1)", text(lobby, R.id.requestedRandomHeader));
        // With games listed, the start-new-game hint is hidden.
        assertEquals(View.GONE, lobby.findViewById(R.id.start_new_game).getVisibility());
        // One win of 30 points: level 1 of 0 to 299.
        assertEquals("1. Novice", text(lobby, R.id.current_title));
        // 30 points into a level spanning 0 to 299 is 30 of 300, shown as 10%.
        assertEquals("10%", text(lobby, R.id.level_progress));
        // The elevator sound for the new your-turn game.
        Object soundPlayer = field(lobby, "soundPlayer");
        assertTrue(shadowOf((android.media.SoundPool) field(soundPlayer, "soundPool")).wasResourcePlayed(R.raw.elevator));
        // Unread chat counts and the update notice.
        waitFor(() -> IntCache.getInstance().get(bert.email) == 1);
        // Exactly one update dialog, not one per refresh.
        waitFor(() -> dialogsWithMessage(string(R.string.you_need_to_download_an_update)) == 1);
    }

    @Test
    public void emptyListShowsTheHintAndPullUsesTheCacheWhileFresh() {
        twoPlayers();
        GamesActivity lobby = openLobby();
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.start_new_game).getVisibility());
        // The game is added after the first load, so only a real fetch can show it.
        game(anna, bert, Store.Game.RUNNING);
        pull(lobby);
        // Fresh list: the cached one is shown again.
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.start_new_game).getVisibility());
        // The spinner is cleared after 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Both stamps are set 11 minutes back (11 × 60000 ms), so the cached list no longer counts
        // as fresh and the next pull fetches from the server.
        long old = System.currentTimeMillis() - 11 * 60000L;
        prefs().edit().putLong("gameupdate_time", old).putLong("lasttime_gamelist_updated", old).commit();
        pull(lobby);
        waitFor(() -> list(lobby, R.id.gameYourTurn).getChildCount() == 1);
        assertEquals(View.GONE, lobby.findViewById(R.id.start_new_game).getVisibility());
    }

    // A downward drag on the list.
    static void pull(GamesActivity lobby) {
        // Down at y 10, moved to y 800 and released 100 ms of event time later: a 790-pixel
        // downward drag on the refresh container.
        View swipe = lobby.findViewById(R.id.swipe_container);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 800, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 800, 0));
        waitFor(() -> true);
    }

    @Test
    public void yourTurnRowOpensTheGame() {
        twoPlayers();
        Store.Game game = game(anna, bert, Store.Game.RUNNING);
        GamesActivity lobby = openLobby();
        list(lobby, R.id.gameYourTurn).getChildAt(0).performClick();
        // The row starts the game screen with the REVERSIGAME action and the game's id as an
        // extra.
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        assertEquals(ACTION + "REVERSIGAME", intent.getAction());
        assertEquals(game.id, intent.getIntExtra("gameID", -1));
        assertResolves(intent);
    }

    @Test
    public void acceptedInvitationBecomesTheirTurnGame() {
        twoPlayers();
        Store.Game invitation = store.addGame(bert.email, anna.email);
        GamesActivity lobby = openLobby();
        // Choice 0 in the invitation dialog accepts.
        chooseForInvitation(list(lobby, R.id.gameInvitation).getChildAt(0), 0);
        waitFor(() -> list(lobby, R.id.gameTheirTurn).getChildCount() == 1);
        assertEquals(Store.Game.RUNNING, invitation.status);
        // Once its last invitation is accepted, the invitations header is hidden.
        assertEquals(View.GONE, lobby.findViewById(R.id.gameInvitationsHeader).getVisibility());
    }

    @Test
    public void acceptAtTheGameLimitIsRefused() {
        twoPlayers();
        // Twenty running games put anna at the limit; the refusal message reports that number,
        // with the free-version note appended.
        for (int i = 0; i < 20; i++) {
            game(anna, bert, Store.Game.RUNNING);
        }
        Store.Game invitation = store.addGame(bert.email, anna.email);
        GamesActivity lobby = openLobby();
        chooseForInvitation(list(lobby, R.id.gameInvitation).getChildAt(0), 0);
        assertEquals(String.format(string(R.string.we_are_sorry), 20) + " " + string(R.string._in_the_free_version),
                waitForDialogMessage());
        assertEquals(Store.Game.INVITATION, invitation.status);
    }

    @Test
    public void invitationRejectedOrItsSenderViewed() {
        twoPlayers();
        Store.Game invitation = store.addGame(bert.email, anna.email);
        GamesActivity lobby = openLobby();
        // Choice 3 opens the sender's profile with his email and nickname; choice 1 then rejects,
        // which removes the game from the Store altogether.
        chooseForInvitation(list(lobby, R.id.gameInvitation).getChildAt(0), 3);
        Intent profile = waitForStarted(lobby);
        assertEquals(ACTION + "USER_STATS", profile.getAction());
        assertEquals(bert.email, profile.getStringExtra("USER_EMAIL"));
        assertEquals("bert", profile.getStringExtra("USER_NICKNAME"));
        chooseForInvitation(list(lobby, R.id.gameInvitation).getChildAt(0), 1);
        waitFor(() -> lobby.findViewById(R.id.gameInvitation).getVisibility() == View.GONE);
        assertFalse(store.games.containsKey(invitation.id));
    }

    @Test
    public void blockingIsRefusedWithActiveGames() {
        twoPlayers();
        game(anna, bert, Store.Game.RUNNING);
        store.addGame(bert.email, anna.email);
        GamesActivity lobby = openLobby();
        // Choice 2 blocks the sender, and after confirmation the server refuses because the two
        // share a running game.
        chooseForInvitation(list(lobby, R.id.gameInvitation).getChildAt(0), 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogsWithMessage(string(R.string.you_cannot_block_active_games)) == 1);
        assertTrue(anna.blockedUsers.isEmpty());
    }

    @Test
    public void finishedRowMenu() {
        twoPlayers();
        Store.Game finished = game(anna, bert, Store.Game.FINISHED);
        finished.winner = anna.email;
        GamesActivity lobby = openLobby();
        View row = list(lobby, R.id.gameFinished).getChildAt(0);
        // The same row is long-pressed again for each action; the rematch and the block don't
        // remove it.
        chooseFromMenu(row, R.string.add_to_friends_list);
        waitFor(() -> anna.friends.contains(bert.email));
        chooseFromMenu(row, R.string.invite_to_rematch);
        waitFor(() -> string(R.string.game_invitation_was_sent).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The new invitation is looked up at the next id, so this relies on ids being given out in
        // sequence with no other game created in between.
        assertEquals(Store.Game.INVITATION, store.games.get(finished.id + 1).status);
        chooseFromMenu(row, R.string.block_user);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogsWithMessage(String.format(string(R.string.player_has_been_added_to_your_blocklist), "bert")) == 1);
        assertTrue(anna.blockedUsers.contains(bert.email));
        chooseFromMenu(list(lobby, R.id.gameFinished).getChildAt(0), R.string.delete_game);
        waitFor(() -> lobby.findViewById(R.id.gameFinished).getVisibility() == View.GONE);
        // Deleting hides the section, but the game stays in the Store with anna recorded in
        // removedBy.
        assertTrue(finished.removedBy.contains(anna.email));
    }

    @Test
    public void rematchAtTheServersGameLimitIsRefused() {
        twoPlayers();
        for (int i = 0; i < 20; i++) {
            // Twenty running games with bert as black; the rematch is refused by the server, and
            // the Store's game count is unchanged.
            game(bert, anna, Store.Game.RUNNING);
        }
        game(anna, bert, Store.Game.FINISHED).winner = "";
        int games = store.games.size();
        GamesActivity lobby = openLobby();
        chooseFromMenu(list(lobby, R.id.gameFinished).getChildAt(0), R.string.invite_to_rematch);
        assertEquals(string(R.string.you_cannot_start_anymore_games), waitForDialogMessage());
        assertEquals(games, store.games.size());
    }

    @Test
    public void providerBannersFromTheConfigurationForFreeUsersOnly() throws Exception {
        twoPlayers();
        // The auto login stores the configuration, including its ad slots, which the banners
        // depend on.
        logIn(anna);
        GamesActivity free = openLobby();
        FrameLayout banner = free.findViewById(R.id.banner);
        waitFor(() -> banner.getChildCount() == 1);
        assertTrue(banner.getChildAt(0) instanceof AdSpace);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.INVISIBLE, free.findViewById(R.id.wbgbanner).getVisibility());
        // The list ends above the banner.
        assertTrue(free.findViewById(R.id.swipe_container).getBottom() <= banner.getTop());

        // Back, then Play again: the new lobby clears the Bellemex banner, which closes, and the
        // configured slot's turn has passed, so the house banner shows.
        free.onBackPressed();
        GamesActivity again = openLobby();
        View house = again.findViewById(R.id.wbgbanner);
        waitFor(() -> house.getVisibility() == View.VISIBLE);
        assertFalse(again.isFinishing());
        assertEquals(0, ((FrameLayout) again.findViewById(R.id.banner)).getChildCount());

        // Dropping the list stamp forces the premium lobby to fetch again rather than return at
        // once on the old stamp.
        prefs().edit().putBoolean("premiumApp", true).remove("gameupdate_time").commit();
        GamesActivity premium = openLobby();
        assertEquals(0, ((FrameLayout) premium.findViewById(R.id.banner)).getChildCount());
        assertEquals(0, ((FrameLayout) premium.findViewById(R.id.wbgbanner)).getChildCount());
    }

    @Test
    public void changedPasswordClosesTheLobby() {
        twoPlayers();
        anna.password = "changed";
        // startLobby is used because no list will arrive to end openLobby's wait; the lobby
        // finishes after the server refuses the login.
        GamesActivity lobby = startLobby();
        waitFor(lobby::isFinishing);
    }

    @Test
    public void blockedAccountIsLoggedOutByTheConfiguration() {
        twoPlayers();
        // Verified a moment ago: the configuration is what tells.
        prefs().edit().putBoolean("premiumApp", true).putLong("last_account_verification", System.currentTimeMillis()).commit();
        anna.blocked = true;
        // The lobby starts the login screen and removes the stored email.
        GamesActivity lobby = startLobby();
        assertEquals(ACTION + "LOGIN", waitForStarted(lobby).getAction());
        assertFalse(prefs().contains("email"));
    }
}
