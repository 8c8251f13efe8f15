/*
 * Starts the checkbox animation chain by posting CheckFillRunnable on the box's handler after one
 * frameDelay.
 */
package app.ui.checkbox;

import com.pelmezo.pdfscanner.util.checkbox.CircleCheckBox;

public class CheckStartRunnable implements Runnable {
    public final CircleCheckBox checkBox;

    public CheckStartRunnable(CircleCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        checkBox.handler.postDelayed(new CheckFillRunnable(checkBox), (long) checkBox.frameDelay);
    }
}
