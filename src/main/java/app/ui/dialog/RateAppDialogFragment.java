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

import com.pelmezo.pdfscanner.ScanApp;

import d.b.b.a.a_2;

public class RateAppDialogFragment extends b.o.d.c_2  {

    public ScanApp app;

    public RateAppDialogFragment(ScanApp app) {
        this.app = app;
    }


    @Override
    public View R(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(com.pelmezo.pdfscanner.R.layout.layout_rate_app,container);
        if (f0 != null) {
            if (f0.getWindow() != null) {
                f0.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
        if (app.settings == null) {
            app.loadSettings();
        }
        ((Button) view.findViewById(com.pelmezo.pdfscanner.R.id.btn_not_now)).setOnClickListener(v -> {
            z0();
        });

        RatingBar ratingBar = (RatingBar) view.findViewById(com.pelmezo.pdfscanner.R.id.ratingBar);
        ratingBar.setMax(5);
        ratingBar.setRating(ratingBar.getMax());
        ratingBar.setStepSize(0.5f);

        Button submit_bt = (Button) view.findViewById(com.pelmezo.pdfscanner.R.id.btn_submit);
        submit_bt.setOnClickListener(v -> {
            app.settings.setRated(true);
            if (i()!=null) {
                app.settings.save(i().getApplicationContext());
                try {
                    final Uri uri = Uri.parse("market://details?id=" + i().getPackageName());
                    final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);

                    i().startActivity(rateAppIntent);
                } catch (final ActivityNotFoundException e) {
                    // fallback on the web URL if the device doesn't have the Play Store app
                    final Uri uri = Uri.parse(a_2.G("https://play.google.com/store/apps/details?id=").append(i().getPackageName()).toString());
                    final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                    x0(rateAppIntent);
                }
            }
            z0();
        });
        ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> {
            submit_bt.setEnabled(true);
        });

        return view;
    }
}
