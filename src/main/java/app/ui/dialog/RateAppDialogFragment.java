/*
 * Dialog that asks the user to rate the app. It has a five-step rating bar that starts full, a
 * "not now" button that just closes it, and a submit button. Submit sets the rated flag in the app
 * settings, saves them when an activity is attached, opens the app's store listing and closes the
 * dialog. If no app can handle the store link, it opens the listing's web page instead.
 */
package app.ui.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import com.pelmezo.pdfscanner.ScanApp;

public class RateAppDialogFragment extends DialogFragment  {

    public ScanApp app;

    /**
     * Sets app directly. An instance recreated through the no-argument constructor gets app later,
     * in onCreateView.
     */
    public RateAppDialogFragment(ScanApp app) {
        this.app = app;
    }

    // The system recreates the dialog with this constructor
    public RateAppDialogFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(com.pelmezo.pdfscanner.R.layout.layout_rate_app,container);
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
        // The cast requires the activity's Application object to be a ScanApp.
        if (app == null) {
            app = (ScanApp) requireActivity().getApplication();
        }
        // Settings are loaded on demand, because the submit handler writes to them.
        if (app.settings == null) {
            app.initSettings();
        }
        ((Button) view.findViewById(com.pelmezo.pdfscanner.R.id.btn_not_now)).setOnClickListener(v -> {
            dismiss();
        });

        // Starts at 5 of 5 and moves in steps of 0.5, so ten positions are possible.
        RatingBar ratingBar = (RatingBar) view.findViewById(com.pelmezo.pdfscanner.R.id.ratingBar);
        ratingBar.setMax(5);
        ratingBar.setRating(ratingBar.getMax());
        ratingBar.setStepSize(0.5f);

        Button submit_bt = (Button) view.findViewById(com.pelmezo.pdfscanner.R.id.btn_submit);
        // The rated flag is set even when no activity is attached, but it is only saved, and the
        // store opened, when one is.
        submit_bt.setOnClickListener(v -> {
            app.settings.setRated(true);
            if (getActivity()!=null) {
                app.settings.saveTo(getActivity().getApplicationContext());
                try {
                    final Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);

                    getActivity().startActivity(rateAppIntent);
                } catch (final ActivityNotFoundException e) {
                    // fallback on the web URL if the device doesn't have the Play Store app
                    final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                    final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(rateAppIntent);
                }
            }
            dismiss();
        });
        // Any change, whether from the user or not, enables the submit button.
        ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> {
            submit_bt.setEnabled(true);
        });

        return view;
    }
}
