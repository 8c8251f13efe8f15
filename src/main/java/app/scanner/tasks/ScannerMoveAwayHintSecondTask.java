/*
 * Runnable that switches the hint text to the move-away message and, only while in auto mode,
 * hands the activity to ScannerActivity.cancelHintTimer.
 */
package app.scanner.tasks;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.activity.scanner.ScannerActivity;

public class ScannerMoveAwayHintSecondTask implements Runnable {
    public final ScannerActivity activity;

    public ScannerMoveAwayHintSecondTask(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scanHintText.setText(R.string.camera_move_away);
        // Manual mode leaves the hint timer as it is.
        if (activity.scanMode == ScannerActivity.AUTO_MODE) {
            ScannerActivity.cancelHintTimer(activity);
        }
    }
}
