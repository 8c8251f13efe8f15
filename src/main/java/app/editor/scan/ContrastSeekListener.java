/*
 * Keeps the contrast value, its percent label and the preview in step with the seek bar, and
 * starts a preview load only when none is running.
 */
package app.editor.scan;

import android.widget.SeekBar;

import com.pelmezo.pdfscanner.activity.editor.ContrastActivity;

public class ContrastSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final ContrastActivity activity;

    public ContrastSeekListener(ContrastActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.scanImage.contrast.value = (byte) progress;
        String text = activity.scanImage.contrast.value + " %";
        activity.valueText.setText(text);
        if (!activity.loading) ContrastActivity.startLoadingPreview(activity);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Changes made during a drag while a load was running were skipped, so a load starts on
        // release to show the final value.
        if (!activity.loading) ContrastActivity.startLoadingPreview(activity);
    }
}
