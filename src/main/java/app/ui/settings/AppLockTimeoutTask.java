package app.ui.settings;

import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;

import java.util.TimerTask;

/**
 * TimerTask that cancels the activity's timer and closes the activity.
 *
 */
public class AppLockTimeoutTask extends TimerTask {

	public final AppLockActivity activity;

	public AppLockTimeoutTask(final AppLockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		// Runs on the Timer's thread. Cancelling the timer stops any further scheduled runs before
		// the activity closes.
		this.activity.timer.cancel();
		this.activity.finish();
	}
}
