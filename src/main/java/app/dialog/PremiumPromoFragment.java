/*
 * Shows a premium subscription offer and keeps the app's stored premium state in step with the
 * billing library. onCreateView builds the UI and, only when the billing service is available,
 * creates the billing processor and two tasks. When billing is ready, onBillingInitialized runs
 * the connect task, which enables the continue button and loads the store price; the restore link
 * runs the restore task. Both tasks share the workerThread field, so starting one interrupts the
 * other. Purchases come back through onProductPurchased, which updates and saves app.settings and
 * uses awaitingPurchase to tell a purchase started here from later renewals or cancellations.
 */
package app.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import androidx.fragment.app.DialogFragment;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import app.billing.BillingCallback;
import app.billing.PremiumConnectTask;
import app.billing.PremiumRestoreTask;
import app.util.AppUtils;
import app.ui.dialog.LoadingDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PremiumPromoFragment
        extends DialogFragment
        implements BillingProcessor.IBillingHandler {

    /**
     * Set by the one-argument constructor, or recovered from the activity in onCreateView after
     * the system recreates the dialog.
     */
    public ScanApp app;

    /**
     * Stays null when the billing service is unavailable on the device, and so do both tasks.
     */
    public BillingProcessor billingClient;

    /**
     * Loading dialog for a restore; non-null only between the restore task's onStart and its
     * dismissal, which is how onPurchaseHistoryRestored and onBillingError tell that a restore is
     * pending.
     */
    public LoadingDialogFragment restoreDialog;
    /**
     * Set just before the subscribe flow starts so the next onProductPurchased is treated as a
     * fresh purchase; that callback resets it.
     */
    public boolean awaitingPurchase = false;
    public PremiumConnectTask queryTask;
    /**
     * One slot for whichever billing task is running; each launch interrupts the previous thread
     * before replacing it.
     */
    public Thread workerThread;
    public PremiumRestoreTask restoreTask;

    public TextView trialDescView;
    public LinearLayout continueLayout;


    public PremiumPromoFragment( ScanApp app ) {
        this.app = app;
    }

    // The system recreates the dialog with this constructor
    public PremiumPromoFragment() {
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // After recreation through the no-argument constructor app is still null here.
        if( app == null ) {
            app = (ScanApp) requireActivity().getApplication();
        }
        final Animation likeAnim
                = AnimationUtils.loadAnimation( app , R.anim.alpha_blink );

        View root = inflater.inflate(
                R.layout.layout_premium_promo ,
                container
        );

        if( this.getDialog() != null ) {
            if( this.getDialog().getWindow() != null ) {
                // requestFeature has to run before the dialog's content is set, which is why it is
                // done here rather than later.
                this.getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );
            }
        }

        root.findViewById( R.id.btn_close )
                .setOnClickListener( clickedView -> dismissAllowingStateLoss() );

        continueLayout = root.findViewById( R.id.layout_continue );
        // Continue stays disabled until the connect task reports success.
        continueLayout.setEnabled( false );

        trialDescView = root.findViewById( R.id.textView_trial_desc );
        // Placeholder price, replaced in the connect task's onSuccess once the store listing is
        // loaded.
        trialDescView.setText(
                getString(
                        R.string.premium_fragment_trial_desc , "9,99 $"
                )
        );

        continueLayout.setOnClickListener( clickedView -> {
            clickedView.startAnimation( likeAnim );

            startSubscription();
        } );

        TextView additionalInfoView = root.findViewById( R.id.textView_additional_info );

        BetterLinkMovementMethod movementMethod = BetterLinkMovementMethod.newInstance();
        // Links in the additional-info text go to onRestoreLinkClicked; returning true there
        // consumes the click.
        movementMethod.setOnLinkClickListener( this::onRestoreLinkClicked );

        additionalInfoView.setMovementMethod( movementMethod );

        // Every billing object and task is created only inside this branch.
        if( BillingProcessor.isIabServiceAvailable(app) ) {
            billingClient = BillingProcessor.newBillingProcessor(
                    app,
                    "YOUR_GOOGLE_PLAY_LICENSE_KEY",
                    null ,
                    this
            );

            // Initialization finishes asynchronously in onBillingInitialized, which launches
            // queryTask.
            billingClient.initialize();

            queryTask = new PremiumConnectTask(
                    app,
                    billingClient,
                    new BillingCallback() {
                        @Override
                        public void onStart() {
                            continueLayout.setEnabled( false );
                        }

                        @Override
                        public void onError( Error error ) {
                            continueLayout.setEnabled( false );

                            AppUtils.makeToast( app , error.getMessage() , Toast.LENGTH_SHORT )
                                    .show();
                        }

                        @Override
                        public void onSuccess() {

                            continueLayout.setEnabled( true );
                            // The listing lookup is a blocking call, so it runs on its own thread
                            // and posts the formatted text to the main looper, because views may
                            // only be changed on the UI thread; any failure leaves the placeholder
                            // price.
                            if( billingClient.isOneTimePurchaseSupported() ) {
                                new Thread( () -> {
                                    try {
                                        SkuDetails skuDetails = billingClient.getSubscriptionListingDetails(
                                                "com.adstocash.scanner.year"
                                        );

                                        if( skuDetails != null ) {
                                            final String trialDesc = getString(
                                                    R.string.premium_fragment_trial_desc ,
                                                    skuDetails.priceText
                                            );

                                            new Handler( Looper.getMainLooper() ).post(
                                                    () -> trialDescView.setText( trialDesc )
                                            );
                                        }
                                    }
                                    catch( Exception ex ) {
                                    }
                                } ).start();
                            }
                        }
                    }
            );

            restoreTask = new PremiumRestoreTask(
                    app ,
                    billingClient ,
                    new BillingCallback() {
                        @Override
                        public void onStart() {
                            // A fresh loading dialog for each restore, shown only while the
                            // fragment is attached to an activity.
                            restoreDialog = new LoadingDialogFragment();

                            if( PremiumPromoFragment.this.getActivity() != null ) {
                                restoreDialog.show(
                                        PremiumPromoFragment.this.getActivity().getSupportFragmentManager() ,
                                        restoreDialog.getClass().getName()
                                );
                            }
                        }

                        @Override
                        public void onError( Error error ) {
                            // Clears the field so onBillingError and onPurchaseHistoryRestored see
                            // no pending restore.
                            restoreDialog.dismissAllowingStateLoss();
                            restoreDialog = null;

                            AppUtils.makeToast(
                                    app,
                                    R.string.premium_unable_restore_error,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        @Override
                        public void onSuccess() {
                            restoreDialog.dismissAllowingStateLoss();
                            restoreDialog = null;

                            // A successful restore closes the promo dialog too.
                            PremiumPromoFragment.this.dismissAllowingStateLoss();
                        }
                    }
            );
        }

        return root;
    }

    /**
     * Restore link callback
     * */
    public boolean onRestoreLinkClicked( TextView view , String url ) {
        // Matched as a substring, so the action is found whatever else the link URL carries.
        if( url.contains( "action:restore_purchases" ) ) {
            if( workerThread != null ) {
                // Interrupting only signals the old task; it may still be finishing when the new
                // one starts.
                workerThread.interrupt();
                workerThread = null;
            }
            workerThread = new Thread( restoreTask );
            workerThread.start();

            return true;
        }

        return false;
    }

    /**
     * Handle starts subscription action
     * */
    public final void startSubscription() {
        // Reconciles stored state with the store first: with no owned subscriptions premium, type
        // and expiry are cleared and saved; otherwise each owned SKU is passed to
        // updateSubscriptionStatus before isPremium is read below.
        ArrayList<String> activeSkus = (ArrayList<String>) billingClient.listOwnedSubscriptions();
        if( activeSkus.size() == 0 ) {
            app.settings.setPremium( false );

            app.settings.subType = null;
            app.settings.setExpiry( null );

            app.settings.saveTo( app );
        }
        else {
            for( String skuId : activeSkus ) {
                AppUtils.updateSubscriptionStatus(
                        app,
                        billingClient,
                        skuId
                );
            }
        }

        // Only a user who is not premium enters the purchase flow; awaitingPurchase is set first
        // so the resulting callback is recognised.
        if( !app.settings.isPremium() ) {
            this.awaitingPurchase = true;
            billingClient.subscribe(
                    this.getActivity() ,
                    "com.adstocash.scanner.year"
            );
        }
        else {
            AppUtils.makeToast(
                    app ,
                    R.string.premium_already_subscribed ,
                    Toast.LENGTH_SHORT
            ).show();

            this.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onBillingInitialized() {
        // Billing is ready, so the connect task starts on a new worker thread, replacing any
        // earlier one.
        if( workerThread != null ) {
            workerThread.interrupt();
            workerThread = null;
        }
        workerThread = new Thread( queryTask );
        workerThread.start();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Acts only once the processor is initialized and a restore dialog is open; it then
        // refreshes the three known subscription SKUs and closes the promo dialog.
        if( !billingClient.isInitialized() ) {
            return;
        }

        if( restoreDialog != null ) {
            restoreDialog.dismissAllowingStateLoss();
            restoreDialog = null;

            AppUtils.updateSubscriptionStatus( app , billingClient , "com.adstocash.scanner.month" );
            AppUtils.updateSubscriptionStatus( app , billingClient , "com.adstocash.scanner.three_months" );
            AppUtils.updateSubscriptionStatus( app , billingClient , "com.adstocash.scanner.year" );

            this.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onBillingError(
            int responseCode ,
            Throwable error
    ) {
        // A billing error only closes a pending restore dialog; the response code and error are
        // not reported.
        if( restoreDialog != null ) {
            restoreDialog.dismissAllowingStateLoss();
            restoreDialog = null;
        }
    }

    @Override
    public void onProductPurchased(
            String skuId ,
            TransactionDetails purchases
    ) {
        Date purchasingTime = new Date();
        Date expiryTime;

        // The store's purchase time is used when present; otherwise the current time stands in.
        Date actualExpiry = purchases.purchaseInfo.purchaseData.purchaseTime;
        if( actualExpiry != null ) {
            purchasingTime = actualExpiry;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime( purchasingTime );
        // The same 360-day offset applies to every skuId; a purchase on day 100 of a non-leap year
        // gets an expiry on day 95 of the next year.
        calendar.add( Calendar.SECOND , 31104000 ); // 360 days * 24 * 60 * 60
        expiryTime = calendar.getTime();

        // Fresh purchase from this dialog: stores expiry, type and premium, saves, and logs a
        // purchase event carrying the expiry time in milliseconds.
        if( awaitingPurchase ) {
            awaitingPurchase = false;
            app.settings.setExpiry( expiryTime );
            app.settings.subType = skuId;
            app.settings.setPremium( true );

            app.settings.saveTo( app );

            Bundle bundle = new Bundle();
            bundle.putLong( "timestamp" , expiryTime.getTime() );
            bundle.putString( "product_id" , skuId );

            FirebaseAnalytics.getInstance( app )
                    .logEvent( "purchase" , bundle );
        }
        else {
            // A callback not started here: an auto-renewing purchase validates the subscription
            // and is saved.
            if( purchases.purchaseInfo.purchaseData.autoRenewing ) { // auto renew is on
                this.app.settings.validateSub( true );

                // Counted as a renewal only while now is before the computed expiry; past it, only
                // the validation is saved.
                if( new Date().compareTo( expiryTime ) < 0 ) {
                    //That's renewal
                    Bundle bundle = new Bundle();
                    bundle.putLong( "timestamp" , new Date().getTime() );
                    bundle.putString( "product_id" , skuId );

                    FirebaseAnalytics.getInstance( app )
                            .logEvent( "event_subscription_renew" , bundle );

                    app.settings.setExpiry( expiryTime );
                    app.settings.subType = skuId;
                    app.settings.setPremium( true );
                }

                app.settings.saveTo( app );
            }
            else { // autorenew off
                // The cancellation event is logged only when the user was premium, so it marks a
                // change of state.
                if( app.settings.isPremium() ) {
                    //That's churn
                    Bundle bundle = new Bundle();
                    bundle.putLong( "timestamp" , new Date().getTime() );
                    bundle.putString( "product_id" , skuId );

                    FirebaseAnalytics.getInstance( app )
                            .logEvent( "event_subscription_canceled" , bundle );
                }

                app.settings.setPremium( false );

                app.settings.subType = null;
                app.settings.setExpiry( null );

                app.settings.saveTo( app );
                // Returns without closing the dialog after clearing premium.
                return;
            }
        }

        // Reached after a fresh purchase or an auto-renewing update.
        this.dismissAllowingStateLoss();
    }


}
