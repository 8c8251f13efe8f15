/*
 * Runnable that shows the hold-still hint and starts a two-second countdown; when it ends, the
 * hint timer is cancelled and, unless a save is in progress, a photo is captured.
 */
package app.scanner.tasks;

import android.os.CountDownTimer;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.activity.scanner.ScannerActivity;

public class ScannerHoldStillTask implements Runnable {
    public final ScannerActivity activity;

    public ScannerHoldStillTask(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scanHintText.setText(R.string.camera_hold_still);
        // 2000 ms in total with 20 ms ticks; the ticks do nothing, so only onFinish matters.
        activity.hintTimer = new CountDownTimer(2000, 20) {
            @Override
            public void onTick(long millisUntilFinished) {
                // No hay necesidad de hacer nada aquí
            }

            @Override
            public void onFinish() {
                ScannerActivity.cancelHintTimer(activity);
                // Skips the capture while isSaving is set, which ScannerCaptureDoneTask clears
                // after a save.
                if (!activity.isSaving) {
                    activity.capturePhoto(activity.imageCapture);
                }
            }
        };
        activity.hintTimer.start();
    }
}
