/*
 * Waits for the adjustments screen's preview image to be laid out, stores its measured size as the
 * target size, and only then asks the activity to load the preview.
 */
package app.editor.scan;

import android.view.ViewTreeObserver;

import com.pelmezo.pdfscanner.activity.editor.AdjustmentsActivity;

public class PreviewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final AdjustmentsActivity activity;

    public PreviewLayoutListener(AdjustmentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistered first so that further layout passes don't overwrite the target size and
        // reload the preview.
        activity.previewImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.targetWidth = activity.previewImage.getWidth();
        activity.targetHeight = activity.previewImage.getHeight();
        activity.loadPreview();
    }
}
