/*
 * Runnable that shows a detected document outline: it clears the overlay view, adds one
 * DocumentOutlineGraphic built from the given Path, and invalidates the view so it redraws.
 */
package app.scanner.tasks;

import android.graphics.Path;

import com.pelmezo.pdfscanner.activity.scanner.ScannerActivity;
import com.pelmezo.pdfscanner.util.ocr.GraphicOverlayView;

import app.ocr.DocumentOutlineGraphic;

public class ScannerAddPathTask implements Runnable {
    public final ScannerActivity activity;
    public final Path path;

    public ScannerAddPathTask(ScannerActivity activity, Path path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void run() {
        activity.overlayView.clear();
        GraphicOverlayView overlayView = activity.overlayView;
        DocumentOutlineGraphic graphic = new DocumentOutlineGraphic(overlayView, path);
        // The add holds overlayView.lock, so it cannot interleave with other code that
        // synchronizes on the same lock around graphics.
        synchronized (overlayView.lock) {
            overlayView.graphics.add(graphic);
        }
        activity.overlayView.invalidate();
    }

}
