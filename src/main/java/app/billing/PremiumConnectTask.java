/*
 * Checks billing support, reloads owned purchases and updates the stored status of three fixed
 * subscription IDs. The billing calls run on whatever thread runs the task, while every callback
 * is posted to the main thread, so the callback sees onStart first and then exactly one of onError
 * or onSuccess.
 */
package app.billing;

import app.util.AppUtils;

import android.os.Handler;
import android.os.Looper;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;

import com.anjlab.android.iab.v3.BillingProcessor;

public class PremiumConnectTask implements Runnable {

    public final ScanApp app;

    public BillingProcessor billingClient;

    public Handler handler;

    public BillingCallback callback;

    public PremiumConnectTask(ScanApp app, BillingProcessor billingClient, BillingCallback callback) {
        this.app = app;
        this.billingClient = billingClient;
        // Bound to the main looper so callbacks reach UI code whatever thread runs the task.
        this.handler = new Handler(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void run() {
        handler.post(() -> this.callback.onStart());

        if (!this.billingClient.isOneTimePurchaseSupported()) {
            handler.post(() -> this.callback.onError(new Error(this.app.getString(R.string.premium_billing_not_available_error))));
            return;
        }

        try {
            // Owned purchases are reloaded before the status checks so they read current data, and
            // any exception here reports the same error as unsupported billing.
            this.billingClient.loadOwnedPurchasesFromGoogle();

            // Check owned items
            AppUtils.updateSubscriptionStatus(this.app, this.billingClient, "com.adstocash.scanner.month");
            AppUtils.updateSubscriptionStatus(this.app, this.billingClient, "com.adstocash.scanner.three_months");
            AppUtils.updateSubscriptionStatus(this.app, this.billingClient, "com.adstocash.scanner.year");

            handler.post(() -> this.callback.onSuccess());
        } catch (Exception e) {
            handler.post(() -> this.callback.onError(new Error(this.app.getString(R.string.premium_billing_not_available_error))));
        }
    }
}
