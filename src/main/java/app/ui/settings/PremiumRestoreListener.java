package app.ui.settings;

import app.util.AppUtils;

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
		// The dialog is stored on the activity so onError or onSuccess can close it. Its class
		// name is the fragment tag.
		this.activity.loadingDialog.show(this.activity.getSupportFragmentManager(), this.activity.loadingDialog.getClass().getName());
	}

	/**
	 * Requires onStart to have run first; a null loadingDialog throws here.
	 * dismissAllowingStateLoss still closes the dialog after the activity's state is saved.
	 */
	@Override
	public void onError(Error error) {

		// stop the loading indicator
		this.activity.loadingDialog.dismissAllowingStateLoss();
		this.activity.loadingDialog = null;

		// show the error message
		final Toast toast = AppUtils.makeToast(this.activity, R.string.premium_unable_restore_error, Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void onSuccess() {

		// stop the loading indicator
		this.activity.loadingDialog.dismissAllowingStateLoss();
		this.activity.loadingDialog = null;

		// A successful restore closes the premium screen.
		this.activity.finish();
	}
}
