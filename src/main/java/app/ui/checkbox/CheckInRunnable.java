/*
 * Draws the second, longer stroke of the tick one frame per run, after CheckOutRunnable finishes.
 * On the first frame the stroke end starts where the first stroke ended, then it moves right and
 * up by 1.7 tickLength in total, spread over duration/frameDelay frames. Once elapsed passes
 * duration, it clears the animating and tick flags and resets elapsed, which ends the sequence.
 */
package app.ui.checkbox;

import com.pelmezo.pdfscanner.util.checkbox.CircleCheckBox;

public class CheckInRunnable implements Runnable {
    public final CircleCheckBox checkBox;

    public CheckInRunnable(CircleCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        checkBox.animating = true;
        checkBox.drawingTick = true;
        if (checkBox.elapsed == 0) {
            checkBox.secondStrokeX = checkBox.firstStrokeX;
            checkBox.secondStrokeY = checkBox.firstStrokeY;
        }
        float length = checkBox.tickLength * 1.7f;
        float totalCheckOutLineStripCount = checkBox.duration / checkBox.frameDelay;
        checkBox.secondStrokeX += length / totalCheckOutLineStripCount;
        checkBox.secondStrokeY -= length / totalCheckOutLineStripCount;
        checkBox.elapsed += checkBox.frameDelay;
        if (checkBox.elapsed <= checkBox.duration) {
            checkBox.postInvalidate();
            checkBox.handler.postDelayed(new CheckInRunnable(checkBox), (long) checkBox.frameDelay);
        } else {
            checkBox.animating = false;
            checkBox.drawingTick = false;
            checkBox.elapsed = 0;
        }
    }
}
