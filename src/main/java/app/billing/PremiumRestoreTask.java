/*
 * Restores premium status by asking the billing client which subscriptions are owned and updating
 * the stored status of each. Like the connect task, it posts onStart and then one of onSuccess or
 * onError to the main thread, and any exception from the billing calls ends in the generic billing
 * error.
 */
package app.billing;

import app.util.AppUtils;

import android.os.Handler;
import android.os.Looper;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.util.ArrayList;

public class PremiumRestoreTask implements Runnable {

    public final ScanApp app;

    public BillingProcessor billingClient;

    public Handler handler;

    public BillingCallback callback;

    public PremiumRestoreTask(ScanApp app, BillingProcessor billingClient, BillingCallback callback) {
        this.app = app;
        this.billingClient = billingClient;
        this.handler = new Handler(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void run() {
        handler.post(() -> this.callback.onStart());

        try {
            ArrayList<String> skuArrayList = (ArrayList<String>) this.billingClient.listOwnedSubscriptions();

            // When the owned list is empty, each of the three known subscription IDs is checked
            // with isSubscribed and only those reported subscribed are updated; success is
            // reported even if none are.
            if (skuArrayList.size() == 0) {
                // No owned subscriptions were listed
                if (this.billingClient.isSubscribed("com.adstocash.scanner.month")) {
                    AppUtils.updateSubscriptionStatus(this.app, this.billingClient, "com.adstocash.scanner.month");
                }

                if (this.billingClient.isSubscribed("com.adstocash.scanner.three_months")) {
                    AppUtils.updateSubscriptionStatus(this.app, this.billingClient, "com.adstocash.scanner.three_months");
                }

                if (this.billingClient.isSubscribed("com.adstocash.scanner.year")) {
                    AppUtils.updateSubscriptionStatus(this.app, this.billingClient, "com.adstocash.scanner.year");
                }

                handler.post(() -> this.callback.onSuccess());
            } else {
                // Update status of each owned product
                for (String productId : skuArrayList) {
                    AppUtils.updateSubscriptionStatus(this.app, this.billingClient, productId);
                }

                handler.post(() -> this.callback.onSuccess());
            }
        } catch (Exception e) {
            handler.post(() -> this.callback.onError(new Error(this.app.getString(R.string.premium_billing_not_available_error))));
        }
    }
}
