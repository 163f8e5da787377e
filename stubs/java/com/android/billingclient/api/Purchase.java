// Stand-in for Google Play Billing (not served here): a purchase of a sku, and the answer of queryPurchases.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String sku;
    private final boolean acknowledged;

    /**
     * Takes the sku and the acknowledged flag directly; the real Purchase is built from the
     * purchase JSON and its signature.
     */
    public Purchase(String sku, boolean acknowledged) {
        this.sku = sku;
        this.acknowledged = acknowledged;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
