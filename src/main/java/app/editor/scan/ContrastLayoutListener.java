/*
 * Waits for the contrast preview's first layout so its real size is known, stores that size on the
 * activity and starts loading the preview.
 */
package app.editor.scan;

import android.view.ViewTreeObserver;

import com.pelmezo.pdfscanner.activity.editor.ContrastActivity;

public class ContrastLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final ContrastActivity activity;

    public ContrastLayoutListener(ContrastActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so that later layout passes don't restart the preview load.
        activity.previewImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.imageWidth = activity.previewImage.getWidth();
        activity.imageHeight = activity.previewImage.getHeight();
        ContrastActivity.startLoadingPreview(activity);
    }
}
