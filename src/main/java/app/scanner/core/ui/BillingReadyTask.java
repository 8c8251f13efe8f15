/*
 * Runs on a background thread. It asks the billing client for the year subscription's listing,
 * formats its price text into the offer string, and posts that string to the activity's
 * description view on the main thread.
 */
package app.scanner.core.ui;

import android.os.Handler;
import android.os.Looper;

import com.anjlab.android.iab.v3.SkuDetails;
import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.activity.PremiumPromoActivityYear;

/**
 * Fetches the price of the year subscription and shows it in the offer's description.
 *
 */
public class BillingReadyTask implements Runnable {

	public final PremiumPromoActivityYear activity;

	public BillingReadyTask(final PremiumPromoActivityYear activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		try {
			// A null listing leaves the description as it was.
			final SkuDetails skuDetails = this.activity.billingClient.getSubscriptionListingDetails("com.adstocash.scanner.year");
			if (skuDetails != null) {
				final String trialDesc = this.activity.getString(R.string.premium_fragment_trial_desc_spec_offer, skuDetails.priceText);
				// The view is set through a main-looper handler because this runnable runs off the
				// main thread. Any exception above also leaves the text unchanged.
				new Handler(Looper.getMainLooper()).post(() -> this.activity.trialDescView.setText(trialDesc));
			}
		}
		catch (final Exception ignored) {
		}
	}
}
