/*
 * Shows a premium upsell screen and runs in-app billing through a BillingProcessor. When the
 * billing service exists, onCreate creates the processor and two tasks. onBillingInitialized runs
 * the connect task on workerThread; its success enables the continue button and loads the
 * subscription price. Tapping continue starts a purchase, onActivityResult marks it pending, and
 * onProductPurchased then writes premium state and expiry into the app's shared settings. A
 * restore link runs the restore task on the same workerThread, and onPurchaseHistoryRestored or
 * onBillingError close its progress dialog and refresh subscription status.
 */
package com.pelmezo.pdfscanner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import app.billing.BillingCallback;
import app.billing.PremiumConnectTask;
import app.billing.PremiumRestoreTask;
import app.ui.dialog.LoadingDialogFragment;

import app.util.AppUtils;

import java.util.Calendar;
import java.util.Date;

public class PremiumPromoActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler
{
    /**
     * Stays null when the billing service is unavailable, and then neither task is created.
     */
    public BillingProcessor billingClient;
    /**
     * Non-null only while a restore started from the link is running, so onPurchaseHistoryRestored
     * can tell a user-started restore from other history callbacks.
     */
    public LoadingDialogFragment progressFragment;
    /**
     * Single slot shared by the connect and restore tasks: starting either interrupts and replaces
     * any thread held here, and back press interrupts it too.
     */
    public Thread workerThread;
    public PremiumRestoreTask restoreTask;
    public PremiumConnectTask purchaseTask;
    public LinearLayout continueLayout;
    public TextView trialDescView;

    /**
     * Set when a billing activity result arrives and cleared when onProductPurchased or
     * onBillingError handles it; while true, taps on continue start no new purchase, and it
     * decides whether a product callback counts as a new purchase.
     */
    public boolean purchasePending = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_premium_promo);
        final ScanApp app = (ScanApp) getApplication();
        if (app.settings == null) app.initSettings();
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_blink);
        final ImageButton buttonClose = (ImageButton) findViewById(R.id.btn_close);
        buttonClose.setOnClickListener(v -> finish());
        this.continueLayout = (LinearLayout) findViewById(R.id.layout_continue);
        // Kept disabled until the connect task reports success.
        this.continueLayout.setEnabled(false);
        this.trialDescView = (TextView) findViewById(R.id.textView_trial_desc);
        // Fixed price text that stays on screen until onSuccess loads the real listing price.
        this.trialDescView.setText(getString(R.string.premium_fragment_trial_desc, "39,99 $"));
        this.continueLayout.setOnClickListener(v -> {
            v.startAnimation(animation);
            // Blinks on every tap, but starts a purchase only when no billing result is waiting to
            // be handled.
            if (!purchasePending) AppUtils.startPurchase(PremiumPromoActivity.this, billingClient);
        });
        final TextView additional = (TextView) findViewById(R.id.textView_additional_info);
        final BetterLinkMovementMethod movementMethod = BetterLinkMovementMethod.newInstance();
        // Link taps in the info text go through handleLinkClick so the restore action can be
        // intercepted.
        movementMethod.setOnLinkClickListener(this::handleLinkClick);
        additional.setMovementMethod(movementMethod);
        if (BillingProcessor.isIabServiceAvailable(getApplicationContext()))
        {
            final String base64PublicKey = "YOUR_BASE64_LICENSE_KEY";
            // The processor reports back through this activity's IBillingHandler methods, and
            // initialization leads to onBillingInitialized, which starts purchaseTask.
            this.billingClient = BillingProcessor.newBillingProcessor(this, base64PublicKey, null, this);
            this.billingClient.initialize();
            this.purchaseTask = new PremiumConnectTask(app, billingClient, new BillingCallback()
            {
                @Override
                public void onStart()
                {
                    continueLayout.setEnabled(false);
                }

                @Override
                public void onError(Error e)
                {
                    continueLayout.setEnabled(false);
                    AppUtils.makeToast(PremiumPromoActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess()
                {
                    continueLayout.setEnabled(true);
                    // The price lookup blocks, so it runs on a new thread and posts the formatted
                    // text to the main looper, because views may only be changed there; any
                    // exception is swallowed and the fixed price stays.
                    if (billingClient.isOneTimePurchaseSupported())
                    {
                        new Thread(() -> {
                            try
                            {
                                final SkuDetails skuDetails = billingClient.getSubscriptionListingDetails("com.adstocash.scanner.year");
                                if (skuDetails != null)
                                {
                                    final String trialDesc =
                                        getString(R.string.premium_fragment_trial_desc, skuDetails.priceText);
                                    new Handler(Looper.getMainLooper()).post(() -> trialDescView.setText(trialDesc));
                                }
                            }
                            catch (Exception ignored)
                            { }
                        }).start();
                    }
                }
            });
            this.restoreTask = new PremiumRestoreTask(app, billingClient, new BillingCallback()
            {
                @Override
                public void onStart()
                {
                    // Creating the dialog here is what marks a restore as user-started for
                    // onPurchaseHistoryRestored and onBillingError.
                    progressFragment = new LoadingDialogFragment();
                    progressFragment.show(getSupportFragmentManager(), progressFragment.getClass().getName());
                }

                @Override
                public void onError(Error e)
                {
                    progressFragment.dismissAllowingStateLoss();
                    progressFragment = null;
                    AppUtils.makeToast(PremiumPromoActivity.this, R.string.premium_unable_restore_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess()
                {
                    progressFragment.dismissAllowingStateLoss();
                    progressFragment = null;
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        // Stops a running connect or restore task before leaving the screen.
        if (workerThread != null)
        {
            workerThread.interrupt();
            workerThread = null;
        }
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Set before delegating, so that a following onProductPurchased is handled as a fresh
        // purchase.
        purchasePending = true;
        // Results the billing processor does not recognise go to the default handling.
        if (!billingClient.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onProductPurchased(final String productId, final TransactionDetails purchase)
    {
        // Expiry starts from the purchase time, or from now if that is missing, and is moved 360
        // days ahead: 360*24*60*60 = 31,104,000 seconds, well inside int range, so a purchase made
        // on day 0 expires on day 360.
        Date expiry = null;
        final Date now = new Date();
        final Date sigExpiry = purchase.purchaseInfo.purchaseData.purchaseTime;
        if (sigExpiry != null)
        {
            expiry = sigExpiry;
        }
        if (expiry == null) expiry = now;
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(expiry);
        calendar.add(Calendar.SECOND, 360 * 24 * 60 * 60);
        expiry = calendar.getTime();
        ScanApp app = (ScanApp) getApplication();
        // A pending purchase always grants premium with the computed expiry and logs a purchase
        // event.
        if (purchasePending)
        {
            purchasePending = false;
            app.settings.setExpiry(expiry);
            app.settings.subType = productId;
            app.settings.setPremium(true);
            app.settings.saveTo(this);
            final Bundle params = new Bundle();
            params.putLong("timestamp", expiry.getTime());
            params.putString("product_id", productId);
            FirebaseAnalytics.getInstance(this).logEvent("purchase", params);
        }
        else
        {
            // With no pending purchase, the callback describes an existing subscription. If it no
            // longer auto-renews, premium is revoked and saved, and the method returns without
            // closing the screen; the cancel event is logged only if the user was premium before.
            if (!purchase.purchaseInfo.purchaseData.autoRenewing)
            {
                //事件：取消订单
                if (app.settings.isPremium())
                {
                    final Bundle params = new Bundle();
                    params.putLong("timestamp", new Date().getTime());
                    params.putString("product_id", productId);
                    FirebaseAnalytics.getInstance(this).logEvent("event_subscription_canceled", params);
                }
                app.settings.setPremium(false);
                app.settings.subType = null;
                app.settings.setExpiry(null);
                app.settings.saveTo(this);
                return;
            }
            else
            {
                // For a renewing subscription, premium and expiry are refreshed only while now is
                // before purchase time plus 360 days. With an older purchase time the settings
                // stay as validateSub left them, but they are still saved.
                app.settings.validateSub(true);
                if (new Date().compareTo(expiry) < 0)
                {
                    //事件：订单更新/续费
                    final Bundle params = new Bundle();
                    params.putLong("timestamp", new Date().getTime());
                    params.putString("product_id", productId);
                    FirebaseAnalytics.getInstance(this).logEvent("event_subscription_renew", params);
                    app.settings.setExpiry(expiry);
                    app.settings.subType = productId;
                    app.settings.setPremium(true);
                }
                app.settings.saveTo(this);
            }
        }
        // Reached only by the pending-purchase path and the renewing path.
        finish();
    }

    @Override
    public void onPurchaseHistoryRestored()
    {
        if (!billingClient.isInitialized()) return;
        // Acts only when a restore from the link opened the progress dialog: it refreshes each of
        // the three product ids and then closes the screen.
        if (progressFragment != null)
        {
            progressFragment.dismissAllowingStateLoss();
            progressFragment = null;
            final ScanApp app = (ScanApp) getApplication();
            AppUtils.updateSubscriptionStatus(app, billingClient, "com.adstocash.scanner.month");
            AppUtils.updateSubscriptionStatus(app, billingClient, "com.adstocash.scanner.three_months");
            AppUtils.updateSubscriptionStatus(app, billingClient, "com.adstocash.scanner.year");
            finish();
        }
    }

    @Override
    public void onBillingError(int errorCode, final Throwable error)
    {
        // Closes any open restore dialog, whatever the error.
        if (progressFragment != null)
        {
            progressFragment.dismissAllowingStateLoss();
            progressFragment = null;
        }
        // Error code 7 while a purchase is pending reloads owned purchases and refreshes all three
        // subscriptions before closing; in every case the pending flag is cleared afterwards.
        if ((errorCode == 7) && purchasePending)
        {
            if (billingClient.isInitialized()) billingClient.loadOwnedPurchasesFromGoogle();
            final ScanApp app = (ScanApp) getApplication();
            AppUtils.updateSubscriptionStatus(app, billingClient, "com.adstocash.scanner.month");
            AppUtils.updateSubscriptionStatus(app, billingClient, "com.adstocash.scanner.three_months");
            AppUtils.updateSubscriptionStatus(app, billingClient, "com.adstocash.scanner.year");
            finish();
        }
        purchasePending = false;
    }

    @Override
    public void onBillingInitialized()
    {
        // Replaces any running task, so the connect task runs once for each initialization
        // callback.
        if (workerThread != null)
        {
            workerThread.interrupt();
            workerThread = null;
        }
        workerThread = new Thread(purchaseTask);
        workerThread.start();
    }

    /**
     * Returns true and consumes the link when its text contains the restore action, after starting
     * restoreTask on the shared thread; false leaves other links to the movement method's default
     * handling.
     */
    public boolean handleLinkClick(final TextView v, final String clickableStr)
    {
        if (clickableStr.contains("action:restore_purchases"))
        {
            if (workerThread != null)
            {
                workerThread.interrupt();
                workerThread = null;
            }
            workerThread = new Thread(restoreTask);
            workerThread.start();
            return true;
        }
        return false;
    }
}
