/*
 * Feeds the brightness seek bar into the brightness screen. Each change stores the value, shows it
 * as a percent and asks for a new preview unless one is loading. Letting go of the bar asks again.
 */
package app.editor.scan;

import android.widget.SeekBar;

import com.pelmezo.pdfscanner.activity.editor.BrightnessActivity;

public class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final BrightnessActivity activity;

    public BrightnessSeekListener(BrightnessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the low byte of progress is kept, so values 0 to 127 are stored as they are; for
        // example, 40 is shown as "40 %".
        activity.scanImage.brightness.value = (byte) progress;
        String text = activity.scanImage.brightness.value + " %";
        activity.valueText.setText(text);
        if (!activity.loading) BrightnessActivity.startLoadingPreview(activity);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!activity.loading) BrightnessActivity.startLoadingPreview(activity);
    }
}
