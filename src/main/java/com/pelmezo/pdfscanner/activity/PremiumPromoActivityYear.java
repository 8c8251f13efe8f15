/*
 * Screen offering a yearly premium subscription, with a one-hour countdown and billing through the
 * anjlab BillingProcessor. onCreate wires the views, restores or records when the offer started,
 * and schedules the timer tick and the delayed close button. When billing is available it also
 * creates and initializes the processor, together with a PremiumConnectTask whose callback enables
 * the continue button. After that the billing callbacks drive the screen: onBillingInitialized
 * runs that task on a worker thread, and onActivityResult marks a purchase in progress.
 * onProductPurchased, onPurchaseHistoryRestored and onBillingError then update the app's shared
 * settings and close the screen.
 */
package com.pelmezo.pdfscanner.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.billing.BillingCallback;
import app.billing.PremiumConnectTask;
import app.scanner.core.ui.BillingReadyTask;
import app.scanner.core.ui.CloseClickListener;
import app.scanner.core.ui.ContinueClickListener;
import app.scanner.core.ui.ShowCloseButtonRunnable;
import app.scanner.core.ui.TimerTickRunnable;
import app.ui.dialog.LoadingDialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PremiumPromoActivityYear extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    public BillingProcessor billingClient;
    public PremiumConnectTask purchaseHandler;

    public LoadingDialogFragment loadingDialog;
    /**
     * Thread running purchaseHandler; it is interrupted and cleared on back press and before a new
     * one starts.
     */
    public Thread workerThread;
    public Handler timerHandler;
    /**
     * When the one-hour offer began, kept in the activity's preferences so it survives restarts.
     */
    public Date offerStartTime;

    /**
     * Set by onActivityResult before the result reaches the processor, and reset in onBillingError
     * or in the purchase branch of onProductPurchased. It tells a purchase made on this screen
     * apart from one reported otherwise.
     */
    public boolean purchasing = false;

    public static final int ZERO_VALUE;

    static {
        ZERO_VALUE = 0;
    }

    public LinearLayout continueLayout;

    public TextView trialDescView;

    public TextView timerView;

    @Override
    public void onBackPressed() {
        // The worker is interrupted and cleared before the dispatcher handles back, so a pending
        // connect task is asked to stop.
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }

        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_premium_promo_year);

        ScanApp application = (ScanApp) getApplication();
        // Settings are created lazily, and the billing callbacks below read and write
        // application.settings, so they must exist first.
        if (application.settings == null) {
            application.initSettings();
        }
        Animation animBlink = AnimationUtils.loadAnimation(this, R.anim.alpha_blink);

        ImageButton closeButton = (ImageButton) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new CloseClickListener(this));
        // Hidden at first; ShowCloseButtonRunnable receives the button and runs on the main looper
        // after 3000 ms.
        closeButton.setVisibility(View.INVISIBLE);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new ShowCloseButtonRunnable(this, closeButton), 3000);

        continueLayout = (LinearLayout) findViewById(R.id.layout_continue);
        // Stays disabled until the connect task's onSuccess callback enables it.
        continueLayout.setEnabled(false);

        trialDescView = (TextView) findViewById(R.id.textView_trial_desc);
        trialDescView.setText(getString(R.string.premium_fragment_trial_desc_spec_offer, "39,99 $"));

        continueLayout.setOnClickListener(new ContinueClickListener(this, animBlink));

        timerView = (TextView) findViewById(R.id.textViewTimer);

        // Defaults to now. A stored start replaces it; otherwise now is stored, so the countdown
        // continues across launches instead of restarting.
        offerStartTime = Calendar.getInstance().getTime();
        // Mode 0 is MODE_PRIVATE, and these preferences belong to this activity only.
        SharedPreferences mPrefs = getPreferences(0);
        if(mPrefs.contains("long_trial_offer_start_time")) {
            offerStartTime = new Date(mPrefs.getLong("long_trial_offer_start_time", ZERO_VALUE));
        }
        else {
            mPrefs.edit().putLong("long_trial_offer_start_time", offerStartTime.getTime()).apply();
        }

        // seconds left of the one-hour offer
        long diff = Calendar.getInstance().getTime().getTime() - offerStartTime.getTime();
        long ONE_HOUR_TIME = 60L * 60 * 1;
        // diff is in milliseconds: 600000 ms elapsed gives 3600 - 1 - 600 = 2999 s, which
        // formatElapsedTime shows as 49:59.
        long time = ONE_HOUR_TIME - 1 - diff/1000L;
        timerView.setText(DateUtils.formatElapsedTime(time));
        // The handler uses the looper of the thread running onCreate, and the first tick comes 1 s
        // after the initial text is set.
        timerHandler = new Handler();
        timerHandler.postDelayed(new TimerTickRunnable(this), 1000);

        // Without the billing service no processor or connect task is created, so billingClient
        // and purchaseHandler stay null.
        if (BillingProcessor.isIabServiceAvailable(getApplicationContext())) {
            billingClient = BillingProcessor
                    .newBillingProcessor(this,
                            "YOUR_GOOGLE_PLAY_LICENSE_KEY",
                            null, this);
            // After initialize(), the processor reports back through this activity's
            // IBillingHandler methods.
            billingClient.initialize();

            purchaseHandler = new PremiumConnectTask(application, billingClient, new BillingCallback() {
                @Override
                public void onStart() {
                    continueLayout.setEnabled(false);
                }

                @Override
                public void onError(Error error) {
                    continueLayout.setEnabled(false);
                    AppUtils.makeToast(PremiumPromoActivityYear.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess() {
                    continueLayout.setEnabled(true);
                    // BillingReadyTask runs on its own thread, and only when one-time purchases
                    // are supported.
                    if(billingClient.isOneTimePurchaseSupported()) {
                        new Thread(new BillingReadyTask(PremiumPromoActivityYear.this)).start();
                    }
                }
            });

            new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails purchaseInfo) {
        // Fallback used when the purchase data carries no purchase time.
        Date oldestTransactionTime = new Date();

        Date recurringDate = purchaseInfo.purchaseInfo.purchaseData.purchaseTime != null ? purchaseInfo.purchaseInfo.purchaseData.purchaseTime : oldestTransactionTime;

        Calendar recurringCalendar = Calendar.getInstance();
        recurringCalendar.setTime(recurringDate);
        // Expiry is the purchase time plus 360 days, added as 31,104,000 seconds, which fits in an
        // int.
        recurringCalendar.add(Calendar.SECOND, (int)TimeUnit.DAYS.toSeconds(360));
        Date subscriptionExpirationDate = recurringCalendar.getTime();

        ScanApp application = (ScanApp) getApplication();

        // For a purchase started here, the expiry, product and premium flag are stored, then the
        // purchase is logged with the expiry as its timestamp.
        if(purchasing){
            purchasing = false;
            //если покупаем новую подписку, когда была текущая, то она замещается другой.
            application.settings.setExpiry(subscriptionExpirationDate);
            application.settings.subType = productId;
            application.settings.setPremium(true);
            application.settings.saveTo(this);

            Bundle bundle = new Bundle();
            bundle.putLong("timestamp", subscriptionExpirationDate.getTime());
            bundle.putString("product_id", productId);

            FirebaseAnalytics.getInstance(PremiumPromoActivityYear.this).logEvent("purchase", bundle);
        }
        else{
            // A reported purchase that no longer auto-renews clears premium, logging a cancel only
            // if the user had premium. This branch returns without finish(), so the screen stays
            // open.
            if(!purchaseInfo.purchaseInfo.purchaseData.autoRenewing){
                if(application.settings.isPremium()) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("timestamp", new Date().getTime());
                    bundle.putString("product_id", productId);

                    FirebaseAnalytics.getInstance(PremiumPromoActivityYear.this).logEvent("event_subscription_canceled", bundle);
                }

                application.settings.setPremium(false);
                application.settings.subType = null;
                application.settings.setExpiry(null);
                application.settings.saveTo(this);
                return;
            }

            application.settings.validateSub(true);

            // Renewal applies only while now is before purchase time + 360 days; otherwise only
            // validateSub(true) and the save run.
            boolean renewSp = new Date().compareTo(subscriptionExpirationDate) < 0;
            if(renewSp){
                Bundle bundle = new Bundle();
                bundle.putLong("timestamp", new Date().getTime());
                bundle.putString("product_id", productId);

                FirebaseAnalytics.getInstance(PremiumPromoActivityYear.this).logEvent("event_subscription_renew", bundle);

                application.settings.setExpiry(subscriptionExpirationDate);
                application.settings.subType = productId;
                application.settings.setPremium(true);
            }
            application.settings.saveTo(this);
        }

        finish();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Nothing happens until the processor is initialized.
        if (!billingClient.isInitialized()) {
            return;
        }

        // Statuses are refreshed and the screen closed only when a loading dialog is showing, and
        // that dialog is dismissed first.
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;

            ScanApp application = (ScanApp) getApplication();

            AppUtils.updateSubscriptionStatus(application, billingClient, "com.adstocash.scanner.month");
            AppUtils.updateSubscriptionStatus(application, billingClient, "com.adstocash.scanner.three_months");
            AppUtils.updateSubscriptionStatus(application, billingClient, "com.adstocash.scanner.year");
            AppUtils.updateSubscriptionStatus(application, billingClient, "com.pelmezo.specialoffer");
            AppUtils.updateSubscriptionStatus(application, billingClient, "com.pelmezo.week");

            finish();
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Any loading dialog is dismissed, whatever the error code.
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }

        // 7: the item is already owned
        if (errorCode == 7) {
            // Only for a purchase started here: owned purchases are reloaded if the processor is
            // ready, three products' statuses are refreshed and the screen closes.
            if(purchasing) {
                if (billingClient.isInitialized()) {
                    billingClient.loadOwnedPurchasesFromGoogle();
                }

                ScanApp application = (ScanApp) getApplication();

                AppUtils.updateSubscriptionStatus(application, billingClient, "com.adstocash.scanner.month");
                AppUtils.updateSubscriptionStatus(application, billingClient, "com.adstocash.scanner.three_months");
                AppUtils.updateSubscriptionStatus(application, billingClient, "com.pelmezo.specialoffer");

                finish();
            }
        }

        // Any billing error ends the purchase in progress.
        purchasing = false;
    }

    @Override
    public void onBillingInitialized() {
        // Only one worker runs: a previous one is interrupted before the connect task starts
        // again.
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }

        workerThread = new Thread(purchaseHandler);
        workerThread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before the processor handles the result, so onProductPurchased called from it takes
        // the new-purchase branch; results the processor does not handle go to the superclass.
        purchasing = true;

        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
