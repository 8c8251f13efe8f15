/*
 * Handles the offer's continue button. Each tap plays the given animation on the tapped view, and
 * a purchase is started only while the activity is not already purchasing.
 */
package app.scanner.core.ui;

import android.view.View;
import android.view.animation.Animation;

import com.pelmezo.pdfscanner.activity.PremiumPromoActivityYear;

import app.util.AppUtils;

/**
 * Continue on the offer: blinks the button and starts the purchase.
 *
 */
public class ContinueClickListener implements View.OnClickListener {

	public final PremiumPromoActivityYear activity;
	public final Animation animation;

	public ContinueClickListener(final PremiumPromoActivityYear activity, final Animation animation) {
		this.activity = activity;
		this.animation = animation;
	}

	@Override
	public void onClick(final View view) {

		view.startAnimation(this.animation);
		// While the purchasing flag is set, repeated taps only replay the animation and don't open
		// a second purchase.
		if (!this.activity.purchasing)
			AppUtils.startPurchase(this.activity, this.activity.billingClient);
	}
}
