/*
 * Runnable that sets the hint text to the awaiting-document message and, only in auto mode, passes
 * the activity to ScannerActivity.cancelHintTimer.
 */
package app.scanner.tasks;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.activity.scanner.ScannerActivity;

public class ScannerAwaitDocumentHintTask implements Runnable {
    public final ScannerActivity activity;

    public ScannerAwaitDocumentHintTask(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scanHintText.setText(R.string.camera_awaiting_document);
        // In manual mode the hint timer is left untouched.
        if (activity.scanMode == ScannerActivity.AUTO_MODE) {
            ScannerActivity.cancelHintTimer(activity);
        }
    }
}
