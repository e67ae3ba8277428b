// Stand-in for the app's vendored store-billing helper, whose billing service can't be had here:
// setup succeeds, the four products are listed unpaid, and a purchase is never made.
package com.ralnovio.reversiworld.vendor.billing.util;

import java.util.Map;
import java.util.Set;

/**
 * Product details and purchases as they stood when the query ran.
 */
public class BillingInventory {

    private final Map<String, ProductDetails> details;
    private final Set<String> purchases;

    BillingInventory(Map<String, ProductDetails> details, Set<String> purchases) {
        this.details = details;
        this.purchases = purchases;
    }

    /**
     * Returns null when the product was not part of the query.
     */
    public ProductDetails getProductDetails(String sku) {
        return details.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.contains(sku);
    }
}
