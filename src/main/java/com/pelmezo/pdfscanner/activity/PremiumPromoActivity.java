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

import b.b.k.j;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import d.c.a.a.a.c_2;
import d.c.a.a.a.g;
import d.c.a.a.a.h;

import e.a.a.a_2;

import app.billing.BillingCallback;
import app.billing.PremiumConnectTask;
import app.billing.PremiumRestoreTask;
import app.ui.dialog.LoadingDialogFragment;

import shared.util.app.helper.AppUtils;

import java.util.Calendar;
import java.util.Date;

public class PremiumPromoActivity extends j implements c_2.c_3
{
    public c_2 billingClient;
    public LoadingDialogFragment progressFragment;
    public Thread workerThread;
    public PremiumRestoreTask restoreTask;
    public PremiumConnectTask purchaseTask;
    public LinearLayout continueLayout;
    public TextView trialDescView;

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
        this.continueLayout.setEnabled(false);
        this.trialDescView = (TextView) findViewById(R.id.textView_trial_desc);
        this.trialDescView.setText(getString(R.string.premium_fragment_trial_desc, "39,99 $"));
        this.continueLayout.setOnClickListener(v -> {
            v.startAnimation(animation);
            if (!purchasePending) AppUtils.startPurchase(PremiumPromoActivity.this, billingClient);
        });
        final TextView additional = (TextView) findViewById(R.id.textView_additional_info);
        final a_2 movementMethod = new a_2();
        movementMethod.a = this::handleLinkClick;
        additional.setMovementMethod(movementMethod);
        if (c_2.l(getApplicationContext()))
        {
            final String base64PublicKey = "YOUR_BASE64_LICENSE_KEY";
            this.billingClient = c_2.r(this, base64PublicKey, null, this);
            this.billingClient.g();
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
                    if (billingClient.n())
                    {
                        new Thread(() -> {
                            try
                            {
                                final g skuDetails = billingClient.j("com.adstocash.scanner.year");
                                if (skuDetails != null)
                                {
                                    final String trialDesc =
                                        getString(R.string.premium_fragment_trial_desc, skuDetails.p);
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
                    progressFragment = new LoadingDialogFragment();
                    progressFragment.E0(A(), progressFragment.getClass().getName());
                }

                @Override
                public void onError(Error e)
                {
                    progressFragment.A0();
                    progressFragment = null;
                    AppUtils.makeToast(PremiumPromoActivity.this, R.string.premium_unable_restore_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess()
                {
                    progressFragment.A0();
                    progressFragment = null;
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        if (workerThread != null)
        {
            workerThread.interrupt();
            workerThread = null;
        }
        e.a();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        purchasePending = true;
        if (!billingClient.k(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void u(final String productId, final h purchase)
    {
        Date expiry = null;
        final Date now = new Date();
        final Date sigExpiry = purchase.e.c.d_4;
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
            if (!purchase.e.c.h)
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
        finish();
    }

    @Override
    public void g()
    {
        if (!billingClient.m()) return;
        if (progressFragment != null)
        {
            progressFragment.A0();
            progressFragment = null;
            final ScanApp app = (ScanApp) getApplication();
            AppUtils.cancelSku(app, billingClient, "com.adstocash.scanner.month");
            AppUtils.cancelSku(app, billingClient, "com.adstocash.scanner.three_months");
            AppUtils.cancelSku(app, billingClient, "com.adstocash.scanner.year");
            finish();
        }
    }

    @Override
    public void n(int errorCode, final Throwable error)
    {
        if (progressFragment != null)
        {
            progressFragment.A0();
            progressFragment = null;
        }
        if ((errorCode == 7) && purchasePending)
        {
            if (billingClient.m()) billingClient.p();
            final ScanApp app = (ScanApp) getApplication();
            AppUtils.cancelSku(app, billingClient, "com.adstocash.scanner.month");
            AppUtils.cancelSku(app, billingClient, "com.adstocash.scanner.three_months");
            AppUtils.cancelSku(app, billingClient, "com.adstocash.scanner.year");
            finish();
        }
        purchasePending = false;
    }

    @Override
    public void o()
    {
        if (workerThread != null)
        {
            workerThread.interrupt();
            workerThread = null;
        }
        workerThread = new Thread(purchaseTask);
        workerThread.start();
    }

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
