/*
 * Robolectric tests for MainStoreActivity, reached both from the main menu's sixth row and from
 * the lobby's prompt to buy pair statistics. Ownership comes from BillingHelper's test hooks, and
 * the @After method clears them so purchases never leak into the next test. The tests check the
 * price shown on each row, the four preference flags that mirror ownership, the round trip through
 * UpgradeActivity, and restore, which writes ownership to the Store account.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.vendor.billing.util.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class MainStoreActivityTest extends LobbyTestSupport {

    /**
     * Product id prefix; rows carry the suffixes removedelay, pairstats, hundredgames and premium,
     * in that order.
     */
    private static final String SKU = "com.ralnovio.reversiworld.android.";
    /**
     * Preference keys in the same row order; they differ from the product suffixes, e.g. pairstats
     * sets pair_statistics and premium sets premiumApp.
     */
    private static final String[] FLAGS = { "removedelay", "pair_statistics", "hundredgames", "premiumApp" };

    @After
    public void clearPurchases() {
        BillingHelper.clearPurchasesForTest();
    }

    // What the main menu's store entry starts.
    private static Intent fromMainMenu() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ((LinearLayout) menu.findViewById(R.id.menuItems)).getChildAt(5).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    // What "visit store" starts in the lobby's prompt for pair statistics without the purchase.
    private Intent fromLobby() {
        game(anna, bert, Store.Game.RUNNING);
        GamesActivity lobby = openLobby();
        // The first game in the your-turn list offers pair statistics, and since the feature is
        // not owned the user is told to buy it.
        chooseFromMenu(list(lobby, R.id.gameYourTurn).getChildAt(0), R.string.pair_statistics);
        assertEquals(string(R.string.to_enable_this_feature_must_purchase), latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return waitForStarted(lobby);
    }

    private MainStoreActivity open(Intent intent) {
        // Both entry points must resolve to this activity through the manifest, so a changed
        // action or filter shows up here.
        assertEquals(MainStoreActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        MainStoreActivity activity = Robolectric.buildActivity(MainStoreActivity.class, intent).setup().get();
        // The restore button being enabled is the sign that the store has finished setting up.
        waitFor(() -> activity.findViewById(R.id.restoreButton).isEnabled());
        return activity;
    }

    private static String[] prices(Activity activity) {
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.inapps);
        String[] prices = new String[rows.getChildCount()];
        for (int i = 0; i < prices.length; i++) {
            // Owned rows show the purchased string instead of a price.
            prices[i] = ((TextView) rows.getChildAt(i).findViewById(R.id.row_price)).getText().toString();
        }
        return prices;
    }

    private static void assertFlags(boolean expected) {
        for (String flag : FLAGS) {
            // The default is the opposite of expected, so a missing key fails either way.
            assertEquals(flag, expected, prefs().getBoolean(flag, !expected));
        }
    }

    @Test
    public void storeListsTheFourUpgradesUnowned() {
        twoPlayers();
        for (Intent intent : new Intent[] { fromMainMenu(), fromLobby() }) {
            // Set to true before each open, so the false asserted below shows that the store
            // rewrites the flag from ownership.
            prefs().edit().putBoolean("pair_statistics", true).commit();
            MainStoreActivity activity = open(intent);
            assertArrayEquals(new String[] { "1.00", "1.00", "1.00", "1.00" }, prices(activity));
            assertFlags(false);
        }
    }

    @Test
    public void storeWithoutALoginCloses() {
        twoPlayers();
        Intent entry = fromMainMenu();
        // The login is gone by the time the store opens.
        prefs().edit().remove("password").commit();
        assertTrue(Robolectric.buildActivity(MainStoreActivity.class, entry).setup().get().isFinishing());
    }

    @Test
    public void upgradeComesBackUnpaidAndTheStoreStays() {
        twoPlayers();
        MainStoreActivity activity = open(fromLobby());
        ((ViewGroup) activity.findViewById(R.id.inapps)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult upgrade = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ACTION + "UPGRADE", upgrade.intent.getAction());
        assertEquals(SKU + "pairstats", upgrade.intent.getStringExtra("purchaseitem"));
        assertEquals(UpgradeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(upgrade.intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        // UpgradeActivity runs on a copy of the intent, finishes with RESULT_CANCELED, and that
        // result is fed back to the store by hand.
        UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class, new Intent(upgrade.intent)).setup().get();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        shadowOf(activity).receiveResult(upgrade.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertFalse(activity.isFinishing());
        // A cancelled upgrade shows no dialog and leaves every flag unset.
        assertNull(latestDialogMessage());
        assertFlags(false);
        assertFalse(prefs().getBoolean("android_pairstats", false));
    }

    @Test
    public void boughtUpgradesShowOwnedSetTheFlagsAndCannotBeBoughtAgain() {
        twoPlayers();
        for (String sku : new String[] { "removedelay", "pairstats", "hundredgames", "premium" }) {
            // All four products are owned before the store opens.
            BillingHelper.markPurchasedForTest(SKU + sku);
        }
        MainStoreActivity activity = open(fromMainMenu());
        String purchased = string(R.string.purchased);
        assertArrayEquals(new String[] { purchased, purchased, purchased, purchased }, prices(activity));
        assertFlags(true);

        ((ViewGroup) activity.findViewById(R.id.inapps)).getChildAt(3).performClick();
        assertEquals(string(R.string.upgrade_already_purchased), waitForDialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void restoreSendsTheOwnedUpgrades() {
        twoPlayers();
        BillingHelper.markPurchasedForTest(SKU + "removedelay");
        BillingHelper.markPurchasedForTest(SKU + "premium");
        MainStoreActivity activity = open(fromMainMenu());
        activity.findViewById(R.id.restoreButton).performClick();
        assertEquals(string(R.string.restored), waitForDialogMessage());
        // The account's purchase slots follow row order: removedelay is slot 0 and premium is slot
        // 3.
        assertArrayEquals(new boolean[] { true, false, false, true }, anna.purchases);
        // Restore can be run only once per opening of the store.
        assertFalse(activity.findViewById(R.id.restoreButton).isEnabled());
    }
}
