/*
 * Sets up the subscription screen. Each plan button subscribes to its own product, and the restore
 * button runs the restore task. The billing processor is created and initialized last, and once it
 * reports ready the connect task runs. Connect and restore tasks run on one worker thread at a
 * time, and a finished purchase updates the premium settings and closes the screen.
 */
package com.pelmezo.pdfscanner.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;

import app.billing.PremiumConnectTask;
import app.billing.PremiumRestoreTask;
import app.ui.dialog.LoadingDialogFragment;
import app.ui.settings.PremiumPurchaseListener;
import app.ui.settings.PremiumRestoreListener;
import app.util.AppUtils;

/**
 * The subscription plans (month, three months, year) and the restore of purchases.
 */
public class PremiumActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    public View monthButton;
    public View quarterButton;
    public View yearButton;

    public View monthProgress;
    public View quarterProgress;
    public View yearProgress;

    public TextView monthPrice;
    public TextView quarterPrice;
    public TextView yearPrice;

    public BillingProcessor billing;
    public LoadingDialogFragment loadingDialog;
    public PremiumConnectTask connectTask;
    public PremiumRestoreTask restoreTask;
    public Thread workerThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        ScanApp app = (ScanApp) getApplication();

        // The connect and restore tasks are built on the application and read its settings.
        if (app.settings == null) {
            app.initSettings();
        }
        monthButton = findViewById(R.id.btn_month);
        quarterButton = findViewById(R.id.btn_quarter);
        yearButton = findViewById(R.id.btn_year);
        monthProgress = findViewById(R.id.progressBar_month);
        quarterProgress = findViewById(R.id.progressBar_quarter);
        yearProgress = findViewById(R.id.progressBar_year);
        monthPrice = findViewById(R.id.textView_month_price);
        quarterPrice = findViewById(R.id.textView_quarter_price);
        yearPrice = findViewById(R.id.textView_year_price);

        // The lambdas read the billing field when tapped, so assigning it further down still
        // reaches them.
        monthButton.setOnClickListener(view -> billing.subscribe(this, "com.adstocash.scanner.month"));
        quarterButton.setOnClickListener(view -> billing.subscribe(this, "com.adstocash.scanner.three_months"));
        yearButton.setOnClickListener(view -> billing.subscribe(this, "com.adstocash.scanner.year"));
        // Restore goes through runTask, so it replaces any connect or restore work already
        // running.
        findViewById(R.id.btn_restore).setOnClickListener(view -> runTask(restoreTask));

        billing = BillingProcessor.newBillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", null, this);
        // Both tasks are built once and reused; running one again starts a new thread on the same
        // object.
        connectTask = new PremiumConnectTask(app, billing, new PremiumPurchaseListener(this));
        restoreTask = new PremiumRestoreTask(app, billing, new PremiumRestoreListener(this));
        // Initialization calls back into onBillingInitialized, which starts the connect task.
        billing.initialize();
    }

    public void runTask(Runnable task) {
        // Interrupting only sets the old thread's flag; that thread stops early only if its task
        // checks the flag.
        if (workerThread != null) {
            workerThread.interrupt();
        }
        workerThread = new Thread(task);
        workerThread.start();
    }

    @Override
    public void onBillingInitialized() {
        // Started only after billing is ready, since the connect task uses the billing processor.
        runTask(connectTask);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Settings are updated from the purchased product before the screen closes.
        AppUtils.updateSubscriptionStatus((ScanApp) getApplication(), billing, productId);
        finish();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the purchase result first; only results it doesn't handle go to the default
        // handler.
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
