/*
 * Runs one frame of the circle fill or unfill for a CircleCheckBox and reposts a fresh copy on the
 * box's handler every frameDelay until duration has elapsed. Each frame moves circleProgress
 * forward when the box is checked and backward when it is not. When the fill finishes on a checked
 * box, CheckOutRunnable is chained in to draw the tick.
 */
package app.ui.checkbox;

import com.pelmezo.pdfscanner.util.checkbox.CircleCheckBox;

public class CheckFillRunnable implements Runnable {
    public final CircleCheckBox checkBox;

    public CheckFillRunnable(CircleCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        checkBox.animating = true;
        checkBox.elapsed += checkBox.frameDelay;
        // For example, duration 300 and frameDelay 15 give 20 frames, so each step is
        // circleLength/20.
        float totalCircleLineStripCount = checkBox.duration / checkBox.frameDelay;
        if (checkBox.elapsed < checkBox.duration) {
            checkBox.circleProgress += checkBox.checked ? checkBox.circleLength / totalCircleLineStripCount : -(checkBox.circleLength / totalCircleLineStripCount);
            checkBox.postInvalidate();
            checkBox.handler.postDelayed(new CheckFillRunnable(checkBox), (long) checkBox.frameDelay);
        } else {
            if (checkBox.checked) {
                checkBox.elapsed = 0f;
                checkBox.handler.postDelayed(new CheckOutRunnable(checkBox), (int) checkBox.frameDelay);
            } else {
                checkBox.animating = false;
            }
        }
    }
}
