package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Loading indicator dialog.
 *
 */
public class LoadingDialogFragment extends b.o.d.c_2 {

	@Override
	public View R(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {

		final View view = inflater.inflate(com.pelmezo.pdfscanner.R.layout.layout_loading_indicator, container);

		((ProgressBar) view.findViewById(com.pelmezo.pdfscanner.R.id.progressBar_loading_indicator)).setIndeterminate(true);

		if (f0 != null) {
			if (f0.getWindow() != null)
				f0.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			f0.setCanceledOnTouchOutside(false);
		}

		return view;
	}
}
