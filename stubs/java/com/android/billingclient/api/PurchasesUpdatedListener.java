// Stand-in for Google Play Billing (not served here): purchase updates (no purchase flow runs here, so never called).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
