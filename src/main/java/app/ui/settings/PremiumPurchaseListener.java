/*
 * Billing callback for the premium screen that switches the month, quarter and year plan buttons
 * against their progress indicators. onStart hides the buttons and shows progress. onError shows
 * the buttons again but disables them and shows the error text in a toast. onSuccess shows the
 * buttons and, when the billing object reports one-time purchase support, looks up three
 * subscription prices on a new thread. Each price text is then posted back to the main thread. The
 * callbacks change views directly, so they must run on the main thread.
 */
package app.ui.settings;

import app.util.AppUtils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.activity.settings.PremiumActivity;

import app.billing.BillingCallback;
import com.anjlab.android.iab.v3.SkuDetails;

/**
 * Listener that handles in-app purchase callbacks. Updates the button UI depending on the status.
 *
 */
public class PremiumPurchaseListener implements BillingCallback {

	public final PremiumActivity activity;

	public PremiumPurchaseListener(final PremiumActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onStart() {

		this.activity.monthButton.setVisibility(View.GONE);
		this.activity.monthProgress.setVisibility(View.VISIBLE);
		this.activity.quarterButton.setVisibility(View.GONE);
		this.activity.quarterProgress.setVisibility(View.VISIBLE);
		this.activity.yearButton.setVisibility(View.GONE);
		this.activity.yearProgress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onError(Error error) {

		this.activity.monthButton.setVisibility(View.VISIBLE);
		this.activity.monthProgress.setVisibility(View.GONE);
		this.activity.quarterButton.setVisibility(View.VISIBLE);
		this.activity.quarterProgress.setVisibility(View.GONE);
		this.activity.yearButton.setVisibility(View.VISIBLE);
		this.activity.yearProgress.setVisibility(View.GONE);

		// The buttons reappear but stay disabled, and nothing in this listener enables them again.
		this.activity.monthButton.setEnabled(false);
		this.activity.quarterButton.setEnabled(false);
		this.activity.yearButton.setEnabled(false);

		final Toast view = AppUtils.makeToast(this.activity, error.getMessage(), Toast.LENGTH_SHORT);
		view.show();
	}

	@Override
	public void onSuccess() {

		this.activity.monthButton.setVisibility(View.VISIBLE);
		this.activity.monthProgress.setVisibility(View.GONE);
		this.activity.quarterButton.setVisibility(View.VISIBLE);
		this.activity.quarterProgress.setVisibility(View.GONE);
		this.activity.yearButton.setVisibility(View.VISIBLE);
		this.activity.yearProgress.setVisibility(View.GONE);

		if (this.activity.billing.isOneTimePurchaseSupported())
			new Thread(() -> {
				try {
					final Handler handler = new Handler(Looper.getMainLooper());
					final SkuDetails monthSub = this.activity.billing.getSubscriptionListingDetails("com.adstocash.scanner.month");
					// A null listing leaves that price label as it was.
					if (monthSub != null)
					{
						// Only the month price gets a suffix. A price text P becomes "P / "
						// followed by the localized month string.
						final String monthCost = monthSub.priceText + " / " + this.activity.getString(R.string.general_month);
						handler.post(() -> this.activity.monthPrice.setText(monthCost));
					}
					final SkuDetails quarterSub = this.activity.billing.getSubscriptionListingDetails("com.adstocash.scanner.three_months");
					if (quarterSub != null)
					{
						final String quarterCost = quarterSub.priceText;
						handler.post(() -> this.activity.quarterPrice.setText(quarterCost));
					}
					final SkuDetails yearSub = this.activity.billing.getSubscriptionListingDetails("com.adstocash.scanner.year");
					if (yearSub != null)
					{
						final String yearCost = yearSub.priceText;
						handler.post(() -> this.activity.yearPrice.setText(yearCost));
					}
				}
				catch (final Exception e) {
					// ignored
				}
			}).start();
	}
}
