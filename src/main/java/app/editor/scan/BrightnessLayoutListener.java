/*
 * Waits for the brightness screen's preview image to be laid out, records its measured width and
 * height on the activity, and only then starts loading the preview, so the loader has a real
 * target size.
 */
package app.editor.scan;

import android.view.ViewTreeObserver;

import com.pelmezo.pdfscanner.activity.editor.BrightnessActivity;

public class BrightnessLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final BrightnessActivity activity;

    public BrightnessLayoutListener(BrightnessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistered before anything else so later layout passes don't record the size and start
        // the load again.
        activity.previewImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.imageWidth = activity.previewImage.getWidth();
        activity.imageHeight = activity.previewImage.getHeight();
        BrightnessActivity.startLoadingPreview(activity);
    }
}
