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
import com.google.firebase.analytics.FirebaseAnalytics;

import app.billing.BillingCallback;
import app.billing.PremiumConnectTask;
import app.billing.PremiumRestoreTask;
import app.common.AppUtils;
import app.ui.dialog.LoadingDialogFragment;
import d.c.a.a.a.g;
import d.c.a.a.a.h;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PremiumPromoFragment
        extends b.o.d.c_2
        implements d.c.a.a.a.c_2.c_3 {

    public final ScanApp app;

    public d.c.a.a.a.c_2 billingClient;

    public LoadingDialogFragment restoreDialog;
    public boolean awaitingPurchase = false;
    public PremiumConnectTask queryTask;
    public Thread workerThread;
    public PremiumRestoreTask restoreTask;

    public TextView trialDescView;
    public LinearLayout continueLayout;


    public PremiumPromoFragment( ScanApp app ) {
        this.app = app;
    }


    @Override
    public View R(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        final Animation likeAnim
                = AnimationUtils.loadAnimation( app , R.anim.alpha_blink );

        View root = inflater.inflate(
                R.layout.layout_premium_promo ,
                container
        );

        if( this.f0 != null ) {
            if( this.f0.getWindow() != null ) {
                this.f0.getWindow().requestFeature( Window.FEATURE_NO_TITLE );
            }
        }

        root.findViewById( R.id.btn_close )
                .setOnClickListener( clickedView -> A0() );

        continueLayout = root.findViewById( R.id.layout_continue );
        continueLayout.setEnabled( false );

        trialDescView = root.findViewById( R.id.textView_trial_desc );
        trialDescView.setText(
                x().getString(
                        R.string.premium_fragment_trial_desc , "9,99 $"
                )
        );

        continueLayout.setOnClickListener( clickedView -> {
            clickedView.startAnimation( likeAnim );

            startSubscription();
        } );

        TextView additionalInfoView = root.findViewById( R.id.textView_additional_info );

        e.a.a.a_2 transformationMethod = new e.a.a.a_2();
        transformationMethod.a = this::onRestoreLinkClicked;

        additionalInfoView.setMovementMethod( transformationMethod );

        if( d.c.a.a.a.c_2.l(app) ) {
            billingClient = d.c.a.a.a.c_2.r(
                    app,
                    "YOUR_GOOGLE_PLAY_LICENSE_KEY",
                    null ,
                    this
            );

            billingClient.g();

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

                            AppUtils.makeTextToast( app , error.getMessage() , Toast.LENGTH_SHORT )
                                    .show();
                        }

                        @Override
                        public void onSuccess() {

                            continueLayout.setEnabled( true );
                            if( billingClient.n() ) {
                                new Thread( () -> {
                                    try {
                                        g skuDetails = billingClient.j(
                                                "com.adstocash.scanner.year"
                                        );

                                        if( skuDetails != null ) {
                                            final String price = B(
                                                    R.string.premium_fragment_trial_desc ,
                                                    skuDetails.p
                                            );

                                            new Handler( Looper.getMainLooper() ).post(
                                                    () -> trialDescView.setText( price )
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
                            restoreDialog = new LoadingDialogFragment();

                            if( PremiumPromoFragment.this.i() != null ) {
                                restoreDialog.E0(
                                        PremiumPromoFragment.this.i().A() ,
                                        restoreDialog.getClass().getName()
                                );
                            }
                        }

                        @Override
                        public void onError( Error error ) {
                            restoreDialog.A0();
                            restoreDialog = null;

                            AppUtils.makeToast(
                                    app,
                                    R.string.premium_unable_restore_error,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        @Override
                        public void onSuccess() {
                            restoreDialog.A0();
                            restoreDialog = null;

                            PremiumPromoFragment.this.A0();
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
        if( url.contains( "action:restore_purchases" ) ) {
            if( workerThread != null ) {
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
        ArrayList<String> activeSkus = (ArrayList<String>) billingClient.o();
        if( activeSkus.size() == 0 ) {
            app.settings.setPremium( false );

            app.settings.subType = null;
            app.settings.setExpiry( null );

            app.settings.saveTo( app );
        }
        else {
            for( String skuId : activeSkus ) {
                AppUtils.checkSubscription(
                        app,
                        billingClient,
                        skuId
                );
            }
        }

        if( !app.settings.isPremium() ) {
            this.awaitingPurchase = true;
            billingClient.u(
                    this.i() ,
                    "com.adstocash.scanner.year"
            );
        }
        else {
            AppUtils.makeToast(
                    app ,
                    R.string.premium_already_subscribed ,
                    Toast.LENGTH_SHORT
            ).show();

            this.A0();
        }
    }

    @Override
    public void o() {
        if( workerThread != null ) {
            workerThread.interrupt();
            workerThread = null;
        }
        workerThread = new Thread( queryTask );
        workerThread.start();
    }

    @Override
    public void g() {
        if( !billingClient.m() ) {
            return;
        }

        if( restoreDialog != null ) {
            restoreDialog.A0();
            restoreDialog = null;

            AppUtils.checkSubscription( app , billingClient , "com.adstocash.scanner.month" );
            AppUtils.checkSubscription( app , billingClient , "com.adstocash.scanner.three_months" );
            AppUtils.checkSubscription( app , billingClient , "com.adstocash.scanner.year" );

            this.A0();
        }
    }

    @Override
    public void n(
            int responseCode ,
            Throwable error
    ) {
        if( restoreDialog != null ) {
            restoreDialog.A0();
            restoreDialog = null;
        }
    }

    @Override
    public void u(
            String skuId ,
            h purchases
    ) {
        Date purchasingTime = new Date();
        Date expiryTime;

        Date actualExpiry = purchases.e.c.d_4;
        if( actualExpiry != null ) {
            purchasingTime = actualExpiry;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime( purchasingTime );
        calendar.add( Calendar.SECOND , 31104000 ); // 360 days * 24 * 60 * 60
        expiryTime = calendar.getTime();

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
                    .a( "purchase" , bundle );
        }
        else {
            if( purchases.e.c.h ) { // auto renew is on
                this.app.settings.validateSub( true );

                if( new Date().compareTo( expiryTime ) < 0 ) {
                    //That's renewal
                    Bundle bundle = new Bundle();
                    bundle.putLong( "timestamp" , new Date().getTime() );
                    bundle.putString( "product_id" , skuId );

                    FirebaseAnalytics.getInstance( app )
                            .a( "event_subscription_renew" , bundle );

                    app.settings.setExpiry( expiryTime );
                    app.settings.subType = skuId;
                    app.settings.setPremium( true );
                }

                app.settings.saveTo( app );
            }
            else { // autorenew off
                if( app.settings.isPremium() ) {
                    //That's churn
                    Bundle bundle = new Bundle();
                    bundle.putLong( "timestamp" , new Date().getTime() );
                    bundle.putString( "product_id" , skuId );

                    FirebaseAnalytics.getInstance( app )
                            .a( "event_subscription_canceled" , bundle );
                }

                app.settings.setPremium( false );

                app.settings.subType = null;
                app.settings.setExpiry( null );

                app.settings.saveTo( app );
                return;
            }
        }

        this.A0();
    }


}
