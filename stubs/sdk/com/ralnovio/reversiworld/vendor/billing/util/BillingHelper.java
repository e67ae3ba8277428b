// Stand-in for the app's vendored store-billing helper, whose billing service can't be had here:
// setup succeeds, the four products are listed unpaid, and a purchase is never made.
package com.ralnovio.reversiworld.vendor.billing.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Billing with no store behind it. Setup succeeds; inventories list the app's four products at
 * "1.00" and hold no purchase, unless a test has called markPurchasedForTest; a purchase flow
 * always ends cancelled. Every listener is called on the main looper.
 */
public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, BillingInventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, String sku);
    }

    private static final String TAG = "BillingHelper";
    private static final String PRICE = "1.00";
    private static final List<String> PRODUCTS = Arrays.asList(
            "com.ralnovio.reversiworld.android.removedelay",
            "com.ralnovio.reversiworld.android.pairstats",
            "com.ralnovio.reversiworld.android.hundredgames",
            "com.ralnovio.reversiworld.android.premium");

    /** Set only by markPurchasedForTest. */
    private static final Set<String> purchasedForTest = new HashSet<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean debugLogging;

    public BillingHelper(Activity activity, String base64PublicKey) {
    }

    public static void markPurchasedForTest(String sku) {
        synchronized (purchasedForTest) {
            purchasedForTest.add(sku);
        }
    }

    public static void clearPurchasesForTest() {
        synchronized (purchasedForTest) {
            purchasedForTest.clear();
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final SetupListener listener) {
        setupDone = true;
        log("setup finished");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(BillingResult.OK));
            }
        });
    }

    /**
     * @throws IllegalStateException if startSetup has not been called
     */
    public void queryInventory(InventoryListener listener) {
        queryInventoryDetails(true, null, listener);
    }

    /**
     * Details are given for the requested products the app sells (all four when skus is null).
     *
     * @throws IllegalStateException if startSetup has not been called
     */
    public void queryInventoryDetails(boolean querySkuDetails, List<String> skus, final InventoryListener listener) {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up");
        }
        Map<String, ProductDetails> details = new HashMap<String, ProductDetails>();
        if (querySkuDetails) {
            for (String sku : PRODUCTS) {
                if (skus == null || skus.contains(sku)) {
                    details.put(sku, new ProductDetails(PRICE));
                }
            }
        }
        Set<String> purchases;
        synchronized (purchasedForTest) {
            purchases = new HashSet<String>(purchasedForTest);
        }
        final BillingInventory inventory = new BillingInventory(details, purchases);
        log("inventory: " + details.keySet() + ", purchases: " + purchases);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryLoaded(new BillingResult(BillingResult.OK), inventory);
            }
        });
    }

    /**
     * Never makes a purchase: the listener always gets a cancelled result.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final PurchaseListener listener) {
        log("purchase of " + sku + " cancelled");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELLED), sku);
                }
            }
        });
    }

    /**
     * No store activity is ever started, so no result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
