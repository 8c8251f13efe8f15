/*
 * A click handler that finishes the activity it was given, whichever view was clicked.
 */
package app.scanner.core.ui;

import android.app.Activity;
import android.view.View;

/**
 * Closes the activity.
 *
 */
public class CloseClickListener implements View.OnClickListener {

	public final Activity activity;

	public CloseClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View view) {

		this.activity.finish();
	}
}
