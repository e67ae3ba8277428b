/*
 * Runs the in-app store screen: it loads four upgrade products from the billing library, shows one
 * row per available product, and keeps purchase flags in the default SharedPreferences. Control
 * starts in onCreate, where billing setup runs. A successful setup calls inventoryListener, which
 * asks for the details of the four product ids and passes them to purchaseListener.
 * purchaseListener rebuilds the rows, writes the "android_*" purchase flags and the short flags
 * ("removedelay", "pair_statistics", "hundredgames", "premiumApp"), then enables the restore
 * button and dismisses the loading dialog. The restore button sends those short flags with the
 * stored email and password to AccountService, and a row click starts the upgrade screen whose
 * result comes back through onActivityResult.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.reversiworld.AppConstants;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.DrawableCache;
import com.ralnovio.reversiworld.utils.ViewSizer;
import com.ralnovio.reversiworld.widget.BackButton;
import com.ralnovio.reversiworld.vendor.billing.util.BillingHelper;
import com.ralnovio.reversiworld.vendor.billing.util.BillingInventory;
import com.ralnovio.reversiworld.vendor.billing.util.BillingResult;
import com.ralnovio.reversiworld.vendor.billing.util.ProductDetails;

import java.util.ArrayList;
import java.util.List;

public class MainStoreActivity extends Activity {
    
    private static final String TAG = "MainStoreActivity";

    private RelativeLayout relativeLayout;
    private LinearLayout inAppsLayout;
    private Button restoreButton;
    private BackButton backButton;
    private Handler handler;
    private Handler mainHandler;
    private ProgressDialog progressDialog;
 
    /**
     * Created in onCreate and used by both inventory listeners and by onActivityResult, so those
     * paths depend on onCreate having run first.
     */
    BillingHelper billingHelper;
    
    /**
     * One request code is shared by all four purchase intents, so onActivityResult cannot tell
     * which product the returned result belongs to.
     */
    private int requestCode = 100;

    /**
     * Undoes the setup from initViews: the back button is detached to match the attach there, and
     * the view fields are cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (backButton != null) {
            backButton.detach();
        }

        // DrawableCache is a process-wide singleton, so this empties the cache for every screen,
        // not only for the store.
        DrawableCache.getInstance().clearCache();

        // Called before the fields are nulled, because it needs relativeLayout as the root of the
        // tree to unbind.
        AppUtils.unbindDrawables(relativeLayout);

        backButton = null;
        restoreButton = null;

        if (inAppsLayout != null) {
            // The dynamically added rows hold click listeners that reference this activity, and
            // removing them drops those references.
            inAppsLayout.removeAllViews();
        }
        inAppsLayout = null;
        relativeLayout = null;
    }

    /**
     * setContentView must run before the findViewById calls, or they return null.
     */
    private void initViews() {
        setContentView(R.layout.main_store);

        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        inAppsLayout = (LinearLayout) findViewById(R.id.inapps);
        restoreButton = (Button) findViewById(R.id.restoreButton);
        backButton = (BackButton) findViewById(R.id.backButton);

        // Paired with detach in onDestroy.
        backButton.attach(this);
    }

    /**
     * Each result is first offered to the billing helper, and the Activity default runs only if
     * the helper did not consume it. The requestCode check then runs either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // Matches the code used by every row's purchase intent. For example, a purchase screen
        // that returns RESULT_OK with code 100 shows the thank-you message and closes the store,
        // while any other code or result leaves the store open.
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                AppUtils.showMessage(MainStoreActivity.this, getString(R.string.reversi_world),
                        "Thank you for purchasing!\nEnjoy the game!");
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the screen and starts billing. The callbacks that follow arrive later and finish the
     * work, so this method returns before any product rows exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        // Kept disabled until purchaseListener enables it after inventory loads. This way restore
        // only sends flags after they have been refreshed from the inventory on this visit.
        restoreButton.setEnabled(false);

        handler = new Handler(Looper.getMainLooper());

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // Stays on screen until purchaseListener dismisses it after a successful load.
        progressDialog.show();

        // The helper is built with AppConstants.ENCODED_KEY as its second argument. Setup is
        // started only after debug logging has been configured.
        billingHelper = new BillingHelper(this, AppConstants.ENCODED_KEY);

        billingHelper.enableDebugLogging(AppConstants.LOGGING_ENABLED);

        // Used to set up a billing client
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // Setup can finish after the user has left the store. Returning here stops the
                // inventory query once the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                if(!result.isSuccess()) {
                    return;
                }
                // If queryInventory throws IllegalStateException, the exception is caught and
                // nothing more happens, so purchaseListener never runs on that path.
                try {
                    billingHelper.queryInventory(inventoryListener);

                } catch (IllegalStateException e) {

                }
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabled on tap. The response callbacks below do not re-enable it.
                restoreButton.setEnabled(false);

                // Reads the short flags that purchaseListener mirrored from the "android_*" keys,
                // and turns each into 1 or 0. For example, "removedelay" true with all the others
                // false gives flagRemoveDelay = 1 and 0 for the rest.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                int flagHundredGames = prefs.getBoolean("hundredgames", false) ? 1 : 0;
                int flagRemoveDelay = prefs.getBoolean("removedelay", false) ? 1 : 0;
                int flagPairStatistics = prefs.getBoolean("pair_statistics", false) ? 1 : 0;
                int flagPremiumApp = prefs.getBoolean("premiumApp", false) ? 1 : 0;

                // The argument order is removeDelay, pairStatistics, hundredGames, premium, which
                // differs from the order the flags are read above. The email and password fall
                // back to "" when they are missing.
                AccountService.restoreUpgrades(MainStoreActivity.this,
                        PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this).getString("email", ""),
                        PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this).getString("password", ""),
                        flagRemoveDelay,
                        flagPairStatistics,
                        flagHundredGames,
                        flagPremiumApp,
                        new ResponseCallback() {
                            @Override
                            public void onError(ServerError response) {
                            }

                            @Override
                            public void onResponse(String message) {
                                // Reached only on a server response; the message text does not
                                // depend on the response string.
                                AppUtils.showMessage(MainStoreActivity.this, getString(R.string.reversi_world),
                                        getString(R.string.restored));
                            }
                        });

            }
        });
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate. Both listener
     * fields therefore already exist when the billing callbacks fire.
     */
    BillingHelper.InventoryListener purchaseListener = new BillingHelper.InventoryListener() {
        @Override
        public void onInventoryLoaded(BillingResult result, final BillingInventory inventory) {
            // Guards against a callback that arrives after the activity has started finishing,
            // when onDestroy may already have nulled inAppsLayout.
            if (isFinishing()) {
                return;
            }

            // Only on a non-null, non-failed result are the rows rebuilt, restore enabled and the
            // dialog dismissed. With a null inventory the layout is still cleared and restore
            // still enabled, but no rows are added.
            if (result != null && !result.isFailure()) {

                // reset layout
                inAppsLayout.removeAllViews();

                if (inventory != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    // One editor collects all the flag writes. Each intermediate commit also
                    // flushes whatever short flags were put earlier in this run.
                    final SharedPreferences.Editor editor = prefs.edit();

                    // Remove delay upgrade
                    ProductDetails removeDelay = inventory.getProductDetails("com.ralnovio.reversiworld.android.removedelay");
                    if (removeDelay != null) {

                        // The commit right after the put matters. The row state and the mirror at
                        // the end of this block read "android_removedelay" from SharedPreferences,
                        // not from the editor, so an uncommitted put would not yet be visible to
                        // them.
                        if (inventory.hasPurchase("com.ralnovio.reversiworld.android.removedelay")) {
                            // This will save a preference indicating that the user has already purchased the --remove delay-- capability
                            editor.putBoolean("android_removedelay", true);
                            editor.commit();

                        }

                        // Create a row for the --remove delay-- option
                        final View rowRemoveDelay = ViewSizer.createItemRow(getBaseContext(),
                                ViewSizer.ItemPosition.MIDDLE,
                                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                                "store_icons_removedelay",
                                ((int) (60 * AppUtils.getDisplayMetrics(MainStoreActivity.this).density)),
                                (int) AppUtils.getDisplayMetrics(MainStoreActivity.this).density,
                                getString(R.string.remove_delay),
                                getString(R.string.remove_delay_descr),
                                removeDelay.getPrice(),
                                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_removedelay", false),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Re-reads the flag at click time instead of capturing the
                                        // value from when the row was built. A flag written by a
                                        // later load therefore blocks a second purchase.
                                        if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_removedelay", false)) {
                                            // The intent is resolved by its action string. The
                                            // product id travels in the "purchaseitem" extra, and
                                            // the result is started with the shared requestCode.
                                            Intent purchase = new Intent("com.ralnovio.reversiworld.activity.UPGRADE");
                                            purchase.putExtra("purchaseitem", "com.ralnovio.reversiworld.android.removedelay");
                                            startActivityForResult(purchase, requestCode);
                                        } else {
                                            AppUtils.showMessage(MainStoreActivity.this, getString(R.string.reversi_world),
                                                    getString(R.string.upgrade_already_purchased));
                                        }

                                    }
                                });

                        // Add the row to the linear layout
                        inAppsLayout.addView(rowRemoveDelay);

                        // Mirrors the purchase flag into the short key that the restore button
                        // reads. "android_removedelay" is only ever set to true in this code, so
                        // once it is true the short key stays true while the product is listed.
                        editor.putBoolean("removedelay", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_removedelay", false));

                    } else {

                        // If the product's details are missing, the short flag is forced to false
                        // even when "android_removedelay" is already true, so restore would then
                        // send 0 for it.
                        editor.putBoolean("removedelay", false);

                    }

                    // Pair statistics upgrade
                    ProductDetails pairstats = inventory.getProductDetails("com.ralnovio.reversiworld.android.pairstats");
                    if (pairstats != null) {

                        // Same rule as remove delay: commit before the row and the mirror below
                        // read "android_pairstats" from preferences.
                        if (inventory.hasPurchase("com.ralnovio.reversiworld.android.pairstats")) {
                            // This will save a preference indicating that the user has already purchased the --pairstats-- product (i.e. PAIR STATISTICS)
                            editor.putBoolean("android_pairstats", true);
                            editor.commit();
                        }

                        // Create a row for the --pairstats-- (i.e. PAIR STATISTICS) option
                        final View rowPairStats = ViewSizer.createItemRow(getBaseContext(),
                                ViewSizer.ItemPosition.MIDDLE,
                                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                                "store_icons_pairstatistics",
                                ((int) (60 * AppUtils.getDisplayMetrics(MainStoreActivity.this).density)),
                                (int) AppUtils.getDisplayMetrics(MainStoreActivity.this).density,
                                getString(R.string.pair_statistics),
                                getString(R.string.pair_statistics_descr),
                                pairstats.getPrice(),
                                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_pairstats", false),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_pairstats", false)) {
                                            Intent purchase = new Intent("com.ralnovio.reversiworld.activity.UPGRADE");
                                            purchase.putExtra("purchaseitem", "com.ralnovio.reversiworld.android.pairstats");
                                            startActivityForResult(purchase, requestCode);
                                        } else {
                                            AppUtils.showMessage(MainStoreActivity.this, getString(R.string.reversi_world),
                                                    getString(R.string.upgrade_already_purchased));
                                        }

                                    }
                                });

                        // Add the row to the linear layout
                        inAppsLayout.addView(rowPairStats);

                        // The short key here is "pair_statistics", not "pairstats", and it must
                        // match the key read by the restore button.
                        editor.putBoolean("pair_statistics", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_pairstats", false));

                    } else {

                        editor.putBoolean("pair_statistics", false);

                    }

                    // Hundred games upgrade
                    ProductDetails hundredgames = inventory.getProductDetails("com.ralnovio.reversiworld.android.hundredgames");
                    if (hundredgames != null) {

                        // The commit makes the "android_hundredgames" put visible to the row state
                        // and to the mirror read at the end of this block.
                        if (inventory.hasPurchase("com.ralnovio.reversiworld.android.hundredgames")) {
                            // This will save a preference indicating that the user has already purchased the --hundredgames-- product (i.e. UNLOCK 100 games)
                            editor.putBoolean("android_hundredgames", true);
                            editor.commit();
                        }

                        // Create a row for the --hundredgames-- (i.e. UNLOCK 100 games) option
                        final View rowHundredGames = ViewSizer.createItemRow(getBaseContext(),
                                ViewSizer.ItemPosition.MIDDLE,
                                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                                "store_icons_unlock100",
                                ((int) (60 * AppUtils.getDisplayMetrics(MainStoreActivity.this).density)),
                                (int) AppUtils.getDisplayMetrics(MainStoreActivity.this).density,
                                getString(R.string.hundredgames),
                                getString(R.string.hundredgames_descr),
                                hundredgames.getPrice(),
                                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_hundredgames", false),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_hundredgames", false)) {
                                            Intent purchase = new Intent("com.ralnovio.reversiworld.activity.UPGRADE");
                                            purchase.putExtra("purchaseitem", "com.ralnovio.reversiworld.android.hundredgames");
                                            startActivityForResult(purchase, requestCode);
                                        } else {
                                            AppUtils.showMessage(MainStoreActivity.this, getString(R.string.reversi_world),
                                                    getString(R.string.upgrade_already_purchased));
                                        }

                                    }
                                });

                        // Add the row to the linear layout
                        inAppsLayout.addView(rowHundredGames);

                        editor.putBoolean("hundredgames", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_hundredgames", false));

                    } else {

                        editor.putBoolean("hundredgames", false);
                    }

                    // Premium upgrade
                    ProductDetails premiumapp = inventory.getProductDetails("com.ralnovio.reversiworld.android.premium");
                    if (premiumapp != null) {

                        // The same commit-then-read order as the other products keeps
                        // "android_premium" visible to the row and to the "premiumApp" mirror.
                        if (inventory.hasPurchase("com.ralnovio.reversiworld.android.premium")) {
                            // This will save a preference indicating that the user has already purchased the --premiumapp-- product (i.e. GET PREMIUM)
                            editor.putBoolean("android_premium", true);
                            editor.commit();
                        }

                        // Create a row for the --premiumapp-- (i.e. GET PREMIUM) option
                        final View rowPremiumApp = ViewSizer.createItemRow(getBaseContext(),
                                ViewSizer.ItemPosition.BOTTOM,
                                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                                "store_icons_premium",
                                ((int) (60 * AppUtils.getDisplayMetrics(MainStoreActivity.this).density)),
                                (int) AppUtils.getDisplayMetrics(MainStoreActivity.this).density,
                                getString(R.string.premium),
                                getString(R.string.premium_descr),
                                premiumapp.getPrice(),
                                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_premium", false),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_premium", false)) {
                                            Intent purchase = new Intent("com.ralnovio.reversiworld.activity.UPGRADE");
                                            purchase.putExtra("purchaseitem", "com.ralnovio.reversiworld.android.premium");
                                            startActivityForResult(purchase, requestCode);
                                        } else {
                                            AppUtils.showMessage(MainStoreActivity.this, getString(R.string.reversi_world),
                                                    getString(R.string.upgrade_already_purchased));
                                        }

                                    }
                                });

                        // Add the row to the linear layout
                        inAppsLayout.addView(rowPremiumApp);

                        // Mixed-case "premiumApp" is the key the restore button reads for the
                        // premium flag.
                        editor.putBoolean("premiumApp", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_premium", false));

                    } else {

                        editor.putBoolean("premiumApp", false);

                    }

                    // now render the UI
                    inAppsLayout.requestLayout();
                    // The final commit saves the "premiumApp" value and any other short flags put
                    // since the last purchase commit, for example every short flag when nothing
                    // was bought.
                    editor.commit();
                }

                restoreButton.setEnabled(true);

                // This is the only place the loading dialog from onCreate is dismissed.
                progressDialog.dismiss();

            }
        }
    };

    /**
     * First stage after setup: when that inventory load succeeds, it requests details for the four
     * product ids and hands the answer to purchaseListener.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onInventoryLoaded(BillingResult result, final BillingInventory inventory) {
            if (isFinishing()) {
                return;
            }

            if (result != null && !result.isFailure()) {
                if (inventory != null) {

                    // The order of this list does not set the row order. purchaseListener always
                    // adds rows as remove delay, pair statistics, hundred games, then premium.
                    List<String> productList = new ArrayList<String>();
                    productList.add("com.ralnovio.reversiworld.android.hundredgames");
                    productList.add("com.ralnovio.reversiworld.android.removedelay");
                    productList.add("com.ralnovio.reversiworld.android.pairstats");
                    productList.add("com.ralnovio.reversiworld.android.premium");

                    // Load all product details for given list of product ids or skus
                    billingHelper.queryInventoryDetails(true, productList, purchaseListener);
                }
            }
        }
    };

    /**
     * Closes the store when either credential is missing; a missing key reads as "" and counts as
     * missing. The restore request needs both values.
     */
    private void checkCredentials() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").equals("")
                || PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").equals("")) {
            finish();
        }
    }

    /**
     * Runs on every start, not only on the first one, so credentials cleared while the store was
     * in the background close it when it returns.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Skips the check when the activity is already finishing, so finish is not requested a
        // second time.
        if (this.isFinishing()) {
            return;
        }

        checkCredentials();
    }

}
