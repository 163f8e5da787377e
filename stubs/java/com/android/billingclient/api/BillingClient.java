// Stand-in for Google Play Billing (not served here): connects at once and answers "unpaid" unless a test's own call to setTestPurchases marked purchases.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private static volatile List<Purchase> testPurchases = Collections.emptyList();

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the purchases the next queries find (null or empty = unpaid). */
    public static void setTestPurchases(List<Purchase> purchases) {
        testPurchases = purchases == null ? Collections.emptyList() : new ArrayList<>(purchases);
    }

    public void startConnection(BillingClientStateListener listener) {
        // Answers OK at once on the calling thread; the real client binds to the Play service and
        // reports setup later.
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found = SkuType.SUBS.equals(skuType) ? new ArrayList<>(testPurchases) : new ArrayList<>();
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), found);
    }

    public static final class Builder {
        private Builder() {
        }

        /**
         * The listener is dropped, so purchase updates never arrive; the real builder keeps it,
         * and its build throws when none was set.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
