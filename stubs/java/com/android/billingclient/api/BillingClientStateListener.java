// Stand-in for Google Play Billing (not served here): the connection callback.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    /**
     * Empty by default here; the real interface requires an implementation.
     */
    default void onBillingServiceDisconnected() {
    }
}
