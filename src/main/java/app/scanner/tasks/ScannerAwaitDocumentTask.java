/*
 * Runnable that redraws the overlay, sets the awaiting-document hint and calls
 * ScannerActivity.cancelHintTimer; unlike the hint-only variant it does this in every scan mode.
 */
package app.scanner.tasks;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.activity.scanner.ScannerActivity;

public class ScannerAwaitDocumentTask implements Runnable {
    public final ScannerActivity activity;

    public ScannerAwaitDocumentTask(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.overlayView.invalidate();
        activity.scanHintText.setText(R.string.camera_awaiting_document);
        ScannerActivity.cancelHintTimer(activity);
    }
}
