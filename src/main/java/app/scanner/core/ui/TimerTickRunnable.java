/*
 * Shows how much of a one-hour offer is left, counted from the activity's offer start time. It
 * reposts itself each second until the count reaches zero.
 */
package app.scanner.core.ui;

import android.text.format.DateUtils;

import com.pelmezo.pdfscanner.activity.PremiumPromoActivityYear;

/**
 * Counts down the one-hour offer every second.
 *
 */
public class TimerTickRunnable implements Runnable {

	public final PremiumPromoActivityYear activity;

	public TimerTickRunnable(final PremiumPromoActivityYear activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		final long diff = System.currentTimeMillis() - this.activity.offerStartTime.getTime();
		// Seconds left are 3599 minus the whole seconds elapsed, floored at 0. Example: 61,500 ms
		// elapsed gives 3599 - 61 = 3538, shown as "58:58".
		final long time = Math.max(0, 60L * 60 - 1 - diff / 1000L);
		this.activity.timerView.setText(DateUtils.formatElapsedTime(time));
		// At zero the runnable stops reposting, so the display stays at the final value.
		if (time > 0)
			this.activity.timerHandler.postDelayed(this, 1000);
	}
}
