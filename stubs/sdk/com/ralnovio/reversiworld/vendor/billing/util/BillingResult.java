// Stand-in for the app's vendored store-billing helper, whose billing service can't be had here:
// setup succeeds, the four products are listed unpaid, and a purchase is never made.
package com.ralnovio.reversiworld.vendor.billing.util;

public class BillingResult {

    static final int OK = 0;
    static final int USER_CANCELLED = 1;

    private final int response;

    BillingResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
