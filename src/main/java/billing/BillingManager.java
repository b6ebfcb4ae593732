/*
 * Wraps one Play BillingClient for the yearly supporter subscription. The constructor connects at
 * once and reports a successful setup to the listener; only after that should queryPurchases,
 * querySkuDetails and launchPurchaseFlow be called. Purchases reach the listener by two paths: the
 * store's record comes through queryPurchases, and completed purchase flows come through
 * onPurchasesUpdated. Both paths end in the same listener method.
 */
package billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * The app's side of Play Billing for the yearly supporter subscription: connects, then hands the
 * listener the purchases and the subscription's details, and starts the purchase flow.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * onBillingClientSetupFinished is called only for an OK setup, while onPurchasesUpdated
     * receives both queried purchases and newly bought ones.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private static final String SUPPORTER_SUBSCRIPTION = "supporter_yearly";

    private final Activity activity;
    private final BillingUpdatesListener listener;
    private final BillingClient client;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        // setListener(this) routes the store's purchase results to onPurchasesUpdated below, and
        // the library requires enablePendingPurchases before build.
        client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onBillingClientSetupFinished();
                } else {
                    // A failed setup is only logged, so the listener never hears that billing is
                    // ready.
                    Timber.e("Billing setup failed: %d", billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.w("Billing service disconnected");
            }
        });
    }

    /** Hands the listener the subscriptions the store has on record. */
    public void queryPurchases() {
        // This is answered synchronously by the connected client, so call it only after
        // onBillingClientSetupFinished.
        listener.onPurchasesUpdated(client.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList());
    }

    public void querySkuDetails(SkuDetailsResponseListener callback) {
        // Asks for the details of this one subscription; the answer arrives later on callback.
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SUPPORTER_SUBSCRIPTION))
                .setType(BillingClient.SkuType.SUBS).build(), callback);
    }

    public void launchPurchaseFlow(SkuDetails skuDetails) {
        // The outcome does not come back here; it arrives through onPurchasesUpdated.
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancelled or failed flows, and a null list, are dropped without telling the listener.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases);
        }
    }
}
