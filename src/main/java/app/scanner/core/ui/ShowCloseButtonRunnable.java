package app.scanner.core.ui;

import android.app.Activity;
import android.view.View;

/**
 * Shows the close button of the offer once its delay has passed.
 *
 */
public class ShowCloseButtonRunnable implements Runnable {

	public final Activity activity;
	public final View closeButton;

	public ShowCloseButtonRunnable(final Activity activity, final View closeButton) {
		this.activity = activity;
		this.closeButton = closeButton;
	}

	@Override
	public void run() {

		// This changes a view, so it must run on the UI thread, for example when posted to a view
		// or handler.
		this.closeButton.setVisibility(View.VISIBLE);
	}
}
