/*
 * Opens the store's purchase flow for one product and ends with RESULT_OK only after a successful
 * purchase. Billing setup runs asynchronously; only when it succeeds is the purchase flow
 * launched. The purchase result comes back through onActivityResult to the helper, which then
 * calls purchaseListener, and that listener finishes the screen.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnovio.reversiworld.AppConstants;
import com.ralnovio.reversiworld.vendor.billing.util.BillingHelper;
import com.ralnovio.reversiworld.vendor.billing.util.BillingResult;

/**
 * Runs the store's purchase of the product in the extra "purchaseitem" and returns RESULT_OK only
 * when the purchase went through; otherwise RESULT_CANCELED.
 */
public class UpgradeActivity extends Activity {

    /**
     * Passed into the purchase flow so the helper can recognize its own result in
     * onActivityResult.
     */
    private static final int PURCHASE_REQUEST = 10001;

    private BillingHelper billingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so that every exit without a successful purchase (a failed setup, a closed
        // screen, a failed purchase) reports cancelled.
        setResult(RESULT_CANCELED);
        final String sku = getIntent().getStringExtra("purchaseitem");

        billingHelper = new BillingHelper(this, AppConstants.ENCODED_KEY);
        billingHelper.enableDebugLogging(AppConstants.LOGGING_ENABLED);
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (isFinishing()) {
                    return;
                }
                // A failed setup ends the screen with the cancelled result already set.
                if (!result.isSuccess()) {
                    finish();
                    return;
                }
                billingHelper.launchPurchaseFlow(UpgradeActivity.this, sku, PURCHASE_REQUEST, purchaseListener);
            }
        });
    }

    /**
     * A field initializer runs before onCreate, so this listener exists before the purchase flow
     * can be launched.
     */
    private final BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, String sku) {
            if (result.isSuccess()) {
                setResult(RESULT_OK);
            }
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not handle go to the default handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
