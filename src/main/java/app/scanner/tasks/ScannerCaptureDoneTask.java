/*
 * Runnable built from a ScannerActivityFileCallback that resets the scanner once a capture has
 * been saved: it hides the saving progress, clears isSaving, hides the hint card in manual mode
 * and refreshes the page count.
 */
package app.scanner.tasks;

import android.view.View;

import com.pelmezo.pdfscanner.activity.scanner.ScannerActivity;
import com.pelmezo.pdfscanner.activity.scanner.ScannerActivityFileCallback;

public class ScannerCaptureDoneTask implements Runnable {
    public final ScannerActivityFileCallback scannerCallbacks;

    public ScannerCaptureDoneTask(ScannerActivityFileCallback scannerCallbacks) {
        this.scannerCallbacks = scannerCallbacks;
    }

    @Override
    public void run() {
        // Animations stop
        scannerCallbacks.activity.savingProgress.setVisibility(View.INVISIBLE);

        // State values
        ScannerActivity activity = scannerCallbacks.activity;
        // Clearing isSaving lets a later hold-still countdown capture again.
        activity.isSaving = false;
        if (activity.scanMode == ScannerActivity.MANUAL_MODE) {
            activity.scanHintCard.setVisibility(View.INVISIBLE);
        }
        scannerCallbacks.activity.refreshPageCount();
    }
}
