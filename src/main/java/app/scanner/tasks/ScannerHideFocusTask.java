/*
 * TimerTask that cancels, purges and drops the activity's autoCancelTimer, then hides the focus
 * indicator on the UI thread.
 */
package app.scanner.tasks;

import android.view.View;

import com.pelmezo.pdfscanner.activity.scanner.ScannerActivity;

import java.util.TimerTask;

public class ScannerHideFocusTask extends TimerTask {

    public final ScannerActivity activity;

    public ScannerHideFocusTask(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.autoCancelTimer.cancel();
        activity.autoCancelTimer.purge();
        activity.autoCancelTimer = null;

        // A TimerTask runs on its Timer's own thread, so the view change is posted to the UI
        // thread.
        activity.runOnUiThread(() -> activity.focusView.setVisibility(View.INVISIBLE));
    }
}
