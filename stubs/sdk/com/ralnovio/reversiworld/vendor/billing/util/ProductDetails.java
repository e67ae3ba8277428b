// Stand-in for the app's vendored store-billing helper, whose billing service can't be had here:
// setup succeeds, the four products are listed unpaid, and a purchase is never made.
package com.ralnovio.reversiworld.vendor.billing.util;

public class ProductDetails {

    private final String price;

    ProductDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
