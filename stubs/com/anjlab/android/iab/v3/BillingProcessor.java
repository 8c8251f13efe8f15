// Stand-in for the anjlab in-app billing library (Google Play billing, a service the host lacks);
// written from the app's callers (the premium screens, app.billing, app.util.AppUtils): only the
// members they call. It answers unpaid: nothing is owned and no purchase completes. Only a test's
// own call to setOwnedSubscriptionForTest makes a subscription owned; the app never reaches it.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private static volatile String ownedSubscription;
    private static volatile Date ownedSince;

    private final IBillingHandler handler;
    private volatile boolean initialized;

    private BillingProcessor(IBillingHandler handler) {
        this.handler = handler;
    }

    /** Test only: makes the subscription owned, bought now (null: nothing owned). */
    public static void setOwnedSubscriptionForTest(String productId) {
        ownedSubscription = productId;
        ownedSince = new Date();
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        return new BillingProcessor(handler);
    }

    /** Connects; the handler hears of it on the main thread, as after the service is bound. */
    public void initialize() {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            handler.onBillingInitialized();
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isOneTimePurchaseSupported() {
        return true;
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        return ownedSubscription != null;
    }

    public List<String> listOwnedSubscriptions() {
        ArrayList<String> owned = new ArrayList<>();
        if (ownedSubscription != null) owned.add(ownedSubscription);
        return owned;
    }

    public boolean isSubscribed(String productId) {
        return productId.equals(ownedSubscription);
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        return isSubscribed(productId) ? new TransactionDetails(ownedSince, true) : null;
    }

    /** No listing is served. */
    public SkuDetails getSubscriptionListingDetails(String productId) {
        return null;
    }

    /** No purchase flow is started. */
    public boolean subscribe(Activity activity, String productId) {
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
