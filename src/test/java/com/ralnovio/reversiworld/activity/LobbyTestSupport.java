/*
 * Shared setup for the lobby, chat and game-screen tests. It creates anna and bert in the Store,
 * stores a player's login, opens the lobby the way the main menu does, and opens a game by tapping
 * its row in the lobby. Every lobby and game-screen controller it starts is recorded and paused
 * after each test. It also provides helpers for dialogs and context menus, for reading private
 * fields by reflection, for finding the board's move hints, and for advancing the main looper's
 * clock.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.reversiworld.AppTestSupport;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.view.PlayerEntry;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import gameserver.Store;

/**
 * Two players and their games in the stand-in, and the lobby as the main menu opens it.
 */
public abstract class LobbyTestSupport extends AppTestSupport {

    /**
     * Prefix of the app's intent actions; tests append names such as REVERSIGAME, CHAT and LOGIN.
     */
    static final String ACTION = "com.ralnovio.reversiworld.activity.";

    /**
     * Set by twoPlayers; null in tests that don't call it.
     */
    Store.Account anna;
    Store.Account bert;

    // The lobbies a test started are paused at its end: their refresh timers would go on fetching
    // for the next test's login.
    private static final List<ActivityController<GamesActivity>> lobbies = new ArrayList<>();

    /**
     * Runs after every test and empties the static list, so lobbies from one test aren't paused
     * again in the next.
     */
    @After
    public void pauseLobbies() {
        for (ActivityController<GamesActivity> lobby : lobbies) {
            lobby.pause();
        }
        lobbies.clear();
    }

    // Two players, anna logged in.
    void twoPlayers() {
        anna = store.addAccount("anna@example.com", "anna", "secret1");
        bert = store.addAccount("bert@example.com", "bert", "secret2");
        storeLogin(anna);
    }

    // A returning login (LoginActivity.autoLogin) stores the stand-in's configuration, ad slots
    // included.
    static void logIn(Store.Account account) throws Exception {
        storeLogin(account);
        // Builds the login screen, calls its private autoLogin by name, and returns once the
        // screen finishes.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(ACTION + "LOGIN")).setup().get();
        call(login, "autoLogin");
        waitFor(login::isFinishing);
    }

    /**
     * Creates the game with the Store's default status, then sets the status directly on the
     * Store's object without any request through the app.
     */
    Store.Game game(Store.Account black, Store.Account white, int status) {
        Store.Game game = store.addGame(black.email, white.email);
        game.status = status;
        return game;
    }

    // The lobby as the main menu's play entry opens it, once its first list has arrived.
    static GamesActivity openLobby() {
        GamesActivity lobby = startLobby();
        // The stamp is written when a list arrives. If an earlier stamp is still stored this
        // returns at once, which is why tests clear it before opening a lobby for another account.
        waitFor(() -> prefs().getLong("gameupdate_time", 0) > 0);
        return lobby;
    }

    static GamesActivity startLobby() {
        return startLobbyController().get();
    }

    static ActivityController<GamesActivity> startLobbyController() {
        // Item 0 of the main menu is the play entry, and the intent it starts is the one used to
        // build the lobby.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ((LinearLayout) menu.findViewById(R.id.menuItems)).getChildAt(0).performClick();
        Intent play = shadowOf(menu).getNextStartedActivity();
        ActivityController<GamesActivity> lobby = Robolectric.buildActivity(GamesActivity.class, play).setup();
        lobbies.add(lobby);
        return lobby;
    }

    static LinearLayout list(GamesActivity lobby, int id) {
        return lobby.findViewById(id);
    }

    static String text(GamesActivity lobby, int id) {
        return ((TextView) lobby.findViewById(id)).getText().toString();
    }

    // Long-presses a row and picks the context menu item with this title.
    static void chooseFromMenu(View row, int title) {
        // performLongClick is true only when a listener handled the press.
        assertTrue(row.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // Items are matched by their shown title, so a different item order doesn't matter; a
        // title not found fails the test.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(string(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + string(title));
    }

    // Taps an invitation row, picks a choice and presses OK.
    static void chooseForInvitation(View row, int choice) {
        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(choice);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the OK press posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own runtime class, not
        // inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    // Game screens opened through the lobby, paused after the test.
    private final List<ActivityController<ReversiGameActivity>> screens = new ArrayList<>();

    // A game screen left open would go on polling for the next test's login.
    @After
    public void pauseScreens() {
        // This list is per instance, and JUnit creates a new instance for each test, so it needs
        // no clearing.
        for (ActivityController<ReversiGameActivity> screen : screens) {
            screen.pause();
        }
    }

    // The game as its player opens it: the lobby from the main menu, a tap on the game's row, and
    // the game screen started with the row's intent over the paused lobby.
    ReversiGameActivity open(Store.Account account, int gameId) {
        return start(tapRow(account, gameId));
    }

    Intent tapRow(Store.Account account, int gameId) {
        storeLogin(account);
        // The cached list is the previous account's: fetch this one's.
        prefs().edit().remove("gameupdate_time").commit();
        ActivityController<GamesActivity> lobby = startLobbyController();
        // One-element array so the waitFor lambda can hand back the row it found.
        View[] row = new View[1];
        waitFor(() -> (row[0] = row(lobby.get(), gameId)) != null);
        row[0].performClick();
        Intent intent = shadowOf(lobby.get()).getNextStartedActivity();
        // The lobby is paused and stopped, as when the game screen covers it, so it stops
        // refreshing.
        lobby.pause().stop();
        return intent;
    }

    // The game's row in the your-turn, their-turn or finished section.
    private static View row(GamesActivity lobby, int gameId) {
        for (int section : new int[] { R.id.gameYourTurn, R.id.gameTheirTurn, R.id.gameFinished }) {
            LinearLayout rows = list(lobby, section);
            for (int i = 0; i < rows.getChildCount(); i++) {
                // Each row's tag is a PlayerEntry carrying the game id; a row without one fails
                // the cast.
                if (((PlayerEntry) rows.getChildAt(i).getTag()).getGameId() == gameId) {
                    return rows.getChildAt(i);
                }
            }
        }
        // null keeps waitFor polling until the row has been drawn.
        return null;
    }

    ReversiGameActivity start(Intent intent) {
        ActivityController<ReversiGameActivity> screen = Robolectric.buildActivity(ReversiGameActivity.class, intent).setup();
        screens.add(screen);
        ReversiGameActivity activity = screen.get();
        // Returns once the game info stops showing its loading text, or at once if the screen
        // closes instead, for example when the game is refused.
        waitFor(() -> activity.isFinishing() || !text(activity, R.id.gameinfo).startsWith("Loading"));
        return activity;
    }

    static String text(ReversiGameActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void choose(AlertDialog dialog, int item) {
        // Position and id are both the item index; OK is pressed and the main looper is then
        // idled.
        dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog menu(ReversiGameActivity activity) {
        activity.findViewById(R.id.menu).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // The tappable views on the board: the hints of the player's legal moves, by square.
    static List<View> hints(ReversiGameActivity activity) {
        ViewGroup bricks = activity.findViewById(R.id.gameBoardBricks);
        List<View> hints = new ArrayList<>();
        for (int i = 0; i < bricks.getChildCount(); i++) {
            // Only move hints have click listeners, so the other board views are skipped.
            if (bricks.getChildAt(i).hasOnClickListeners()) {
                hints.add(bricks.getChildAt(i));
            }
        }
        return hints;
    }

    static View hint(ReversiGameActivity activity, int square) {
        for (View hint : hints(activity)) {
            // The tag is the square number as an Integer, compared with equals against the
            // autoboxed square.
            if (hint.getTag().equals(square)) {
                return hint;
            }
        }
        throw new AssertionError("no hint on " + square);
    }

    // Runs the main looper's clock on (delayed posts) until the condition holds.
    static void passTimeUntil(java.util.function.BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll advances the main looper by 500 ms, so delayed posts run until the
            // condition holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }
}
