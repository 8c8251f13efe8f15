/*
 * One-shot layout callback that lets the mini editor activity update its crop overlay once the
 * selected photo view has been laid out.
 */
package app.scanner.tasks;

import android.view.ViewTreeObserver;

import com.pelmezo.pdfscanner.activity.scanner.ScanMiniEditorActivity;

public class MiniEditorLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ScanMiniEditorActivity activity;

    public MiniEditorLayoutListener(ScanMiniEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistered first so later layout passes do not repeat the update.
        activity.selectedPhotoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.updateCropOverlay();
    }
}
