/*
 * Runs a given layout listener by hand after unregistering it from the crop preview's view tree
 * observer, so its work happens now rather than on a later layout pass.
 */
package app.editor.scan;

import android.view.ViewTreeObserver;

import com.pelmezo.pdfscanner.activity.editor.CropActivity;

public class CropLayoutRetry implements Runnable {

    public final CropActivity activity;
    public final ViewTreeObserver.OnGlobalLayoutListener listener;

    public CropLayoutRetry(CropActivity activity, ViewTreeObserver.OnGlobalLayoutListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Removed before the call so a later layout pass cannot run the same listener a second
        // time.
        activity.previewImage.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        listener.onGlobalLayout();
    }
}
