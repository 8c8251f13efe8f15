/*
 * Runnable for a failed image save: it hides the saving progress indicator and shows a short error
 * toast, replacing any toast the activity is still showing.
 */
package app.scanner.tasks;

import app.util.AppUtils;

import android.view.View;
import android.widget.Toast;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.activity.scanner.ScannerActivityFileCallback;

public class ScannerSaveErrorTask implements Runnable {
    public final ScannerActivityFileCallback scannerCallbacks;

    public ScannerSaveErrorTask(ScannerActivityFileCallback scannerCallbacks) {
        this.scannerCallbacks = scannerCallbacks;
    }

    @Override
    public void run() {
        // Animations stop
        scannerCallbacks.activity.savingProgress.setVisibility(View.INVISIBLE);

        // Toast message
        if (scannerCallbacks.activity.toast != null) scannerCallbacks.activity.toast.cancel();
        // The earlier toast was cancelled just above so messages do not pile up; the new one is
        // kept in activity.toast so the next error can replace it, and it is built from the
        // application context.
        scannerCallbacks.activity.toast = AppUtils.makeToast(scannerCallbacks.activity.getApplicationContext(),
                R.string.camera_save_img_error, Toast.LENGTH_SHORT);
        scannerCallbacks.activity.toast.show();
    }
}
