package app.ui.settings;

import a.a.a.a.o;

import android.widget.Toast;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.activity.settings.PremiumActivity;

import app.billing.BillingCallback;
import app.ui.dialog.LoadingDialogFragment;

/**
 * Listener that handles restore purchases callbacks. Updates the restore button UI depending on the status.
 *
 */
public class PremiumRestoreListener implements BillingCallback {

	public final PremiumActivity activity;

	public PremiumRestoreListener(final PremiumActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onStart() {

		// start a loading indicator
		this.activity.loadingDialog = new LoadingDialogFragment();
		this.activity.loadingDialog.E0(this.activity.A(), this.activity.loadingDialog.getClass().getName());
	}

	@Override
	public void onError(Error error) {

		// stop the loading indicator
		this.activity.loadingDialog.A0();
		this.activity.loadingDialog = null;

		// show the error message
		final Toast toast = o.X0(this.activity, R.string.premium_unable_restore_error, Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void onSuccess() {

		// stop the loading indicator
		this.activity.loadingDialog.A0();
		this.activity.loadingDialog = null;

		this.activity.finish();
	}
}
