/*
 * Gates start-up on a subscription. start() connects a BillingClient and, only once setup reports
 * OK, queries the existing subscription purchases. It then reports one outcome to the Listener on
 * the UI thread. complete() and cancel() share the finished flag, so the first outcome wins and
 * any later one, such as a disconnect after a result, is dropped. Call setListener before start():
 * an outcome that arrives with no listener still sets finished and is never delivered again.
 */
package app.catalog.subscription;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.qualaro.utils.AppUtils;

import java.util.List;

/**
 * The app's own paid-subscription check at start-up: the app goes on only when Play billing
 * holds an active purchase of the app subscription.
 */
public class SubscriptionManager {
    /**
     * Compared with equals against each purchase's SKU, so a purchase of any other product does
     * not count as paid.
     */
    static final String SUBSCRIPTION_SKU = "app_subscription";

    public interface Listener {
        void onCancel();

        void onComplete();
    }

    private final Activity activity;
    private Listener listener;
    /**
     * Read and written only inside runnables posted to the UI thread, so the check-then-set in
     * complete() and cancel() cannot interleave.
     */
    private boolean finished;

    private SubscriptionManager(Activity activity) {
        this.activity = activity;
    }

    /** The paid plan is checked at every start. */
    public static boolean isRequired() {
        return true;
    }

    /** retryListener: the start-up screen; the check itself has no retry path. */
    public static SubscriptionManager create(Activity activity, AppUtils.ActionListener retryListener) {
        return new SubscriptionManager(activity);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        // The purchases-updated listener does nothing because this class never starts a purchase
        // flow; it only reads purchases that already exist.
        BillingClient client = BillingClient.newBuilder(activity)
                .setListener((result, purchases) -> { })
                .enablePendingPurchases()
                .build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Any setup failure ends the check as a cancel with a null message, so no toast is
                // shown.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    cancel(null);
                    return;
                }
                // Queried only inside the OK branch, where the client is connected.
                Purchase.PurchasesResult purchases = client.queryPurchases(BillingClient.SkuType.SUBS);
                if (isPaid(purchases.getPurchasesList())) complete();
                else cancel("An active app subscription is required");
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect also cancels without a toast; if an outcome was already reported,
                // finished turns this into a no-op.
                cancel(null);
            }
        });
    }

    private static boolean isPaid(List<Purchase> purchases) {
        // A null list counts as not paid, the same as a list without the subscription SKU.
        if (purchases == null) return false;
        for (Purchase purchase : purchases) {
            if (SUBSCRIPTION_SKU.equals(purchase.getSku())) return true;
        }
        return false;
    }

    // The outcome is reported once, on the main thread.
    private void complete() {
        // The outcome is posted to the UI thread because the billing callbacks may run elsewhere;
        // the finished check sits inside the runnable so it runs on that one thread.
        activity.runOnUiThread(() -> {
            if (finished) return;
            finished = true;
            if (listener != null) listener.onComplete();
        });
    }

    private void cancel(String message) {
        activity.runOnUiThread(() -> {
            if (finished) return;
            finished = true;
            if (message != null) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            if (listener != null) listener.onCancel();
        });
    }
}
