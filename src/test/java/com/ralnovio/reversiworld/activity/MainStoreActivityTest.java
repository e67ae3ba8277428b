package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnovio.reversiworld.AppTestSupport;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.vendor.billing.util.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class MainStoreActivityTest extends AppTestSupport {

    private static final String ACTION = "com.ralnovio.reversiworld.activity.";
    private static final String SKU = "com.ralnovio.reversiworld.android.";
    private static final String[] FLAGS = { "removedelay", "pair_statistics", "hundredgames", "premiumApp" };

    @After
    public void clearPurchases() {
        BillingHelper.clearPurchasesForTest();
    }

    // The store entry of the main menu.
    private static Intent fromMainMenu() {
        return new Intent(ACTION + "MAINSTORE");
    }

    // The lobby's pair-statistics prompt, "visit store".
    private static Intent fromLobby() {
        Intent intent = new Intent(ACTION + "MAINSTORE");
        intent.putExtra("FROM_ACTIVITY", "GamesActivity");
        intent.putExtra("purchaseitem", SKU + "pairstats");
        return intent;
    }

    private MainStoreActivity open(Intent intent) {
        assertEquals(MainStoreActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        MainStoreActivity activity = Robolectric.buildActivity(MainStoreActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.restoreButton).isEnabled());
        return activity;
    }

    private static String[] prices(Activity activity) {
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.inapps);
        String[] prices = new String[rows.getChildCount()];
        for (int i = 0; i < prices.length; i++) {
            prices[i] = ((TextView) rows.getChildAt(i).findViewById(R.id.row_price)).getText().toString();
        }
        return prices;
    }

    private static void assertFlags(boolean expected) {
        for (String flag : FLAGS) {
            assertEquals(flag, expected, prefs().getBoolean(flag, !expected));
        }
    }

    @Test
    public void storeListsTheFourUpgradesUnowned() {
        Store.Account account = store.addAccount("anna@example.com", "anna", "secret1");
        storeLogin(account);
        for (Intent intent : new Intent[] { fromMainMenu(), fromLobby() }) {
            prefs().edit().putBoolean("pair_statistics", true).commit();
            MainStoreActivity activity = open(intent);
            assertArrayEquals(new String[] { "1.00", "1.00", "1.00", "1.00" }, prices(activity));
            assertFlags(false);
        }
    }

    @Test
    public void storeWithoutALoginCloses() {
        MainStoreActivity activity = Robolectric.buildActivity(MainStoreActivity.class, fromMainMenu()).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeComesBackUnpaidAndTheStoreStays() {
        storeLogin(store.addAccount("anna@example.com", "anna", "secret1"));
        MainStoreActivity activity = open(fromLobby());
        ((ViewGroup) activity.findViewById(R.id.inapps)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult upgrade = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ACTION + "UPGRADE", upgrade.intent.getAction());
        assertEquals(SKU + "pairstats", upgrade.intent.getStringExtra("purchaseitem"));
        assertEquals(UpgradeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(upgrade.intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class, new Intent(upgrade.intent)).setup().get();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        shadowOf(activity).receiveResult(upgrade.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertFalse(activity.isFinishing());
        assertNull(latestDialogMessage());
        assertFlags(false);
        assertFalse(prefs().getBoolean("android_pairstats", false));
    }

    @Test
    public void boughtUpgradesShowOwnedSetTheFlagsAndCannotBeBoughtAgain() {
        storeLogin(store.addAccount("anna@example.com", "anna", "secret1"));
        for (String sku : new String[] { "removedelay", "pairstats", "hundredgames", "premium" }) {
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
        Store.Account account = store.addAccount("anna@example.com", "anna", "secret1");
        storeLogin(account);
        BillingHelper.markPurchasedForTest(SKU + "removedelay");
        BillingHelper.markPurchasedForTest(SKU + "premium");
        MainStoreActivity activity = open(fromMainMenu());
        activity.findViewById(R.id.restoreButton).performClick();
        assertEquals(string(R.string.restored), waitForDialogMessage());
        assertArrayEquals(new boolean[] { true, false, false, true }, account.purchases);
        assertFalse(activity.findViewById(R.id.restoreButton).isEnabled());
    }
}
