/*
 * Dialog fragment that shows an indeterminate progress bar from a layout, with no title bar.
 * Touching outside the dialog does not close it.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

/**
 * Loading indicator dialog.
 *
 */
public class LoadingDialogFragment extends DialogFragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {

		final View view = inflater.inflate(com.pelmezo.pdfscanner.R.layout.layout_loading_indicator, container);

		((ProgressBar) view.findViewById(com.pelmezo.pdfscanner.R.id.progressBar_loading_indicator)).setIndeterminate(true);

		// getDialog is null when the fragment is not shown as a dialog. Requesting the window
		// feature here happens before the window content is set, which Android requires.
		if (getDialog() != null) {
			if (getDialog().getWindow() != null)
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().setCanceledOnTouchOutside(false);
		}

		return view;
	}
}
