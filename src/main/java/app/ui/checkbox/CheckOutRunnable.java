/*
 * Draws the first, short stroke of the tick one frame per run, reposting itself on the box's
 * handler every frameDelay. On the first frame the stroke end is placed tickLength to the left of
 * the tick start. It then moves right and down by tickLength in total over duration/frameDelay
 * frames. When elapsed passes duration, it resets elapsed and posts CheckInRunnable for the second
 * stroke.
 */
package app.ui.checkbox;

import com.pelmezo.pdfscanner.util.checkbox.CircleCheckBox;

public class CheckOutRunnable implements Runnable {
    public final CircleCheckBox checkBox;

    public CheckOutRunnable(CircleCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        checkBox.drawingFirstStroke = true;
        checkBox.animating = true;
        checkBox.drawingTick = true;
        if (checkBox.elapsed == 0) {
            checkBox.firstStrokeX = checkBox.tickStartX - checkBox.tickLength;
            checkBox.firstStrokeY = checkBox.tickStartY;
        }
        float length = checkBox.tickLength;
        float totalCheckOutLineStripCount = checkBox.duration / checkBox.frameDelay;
        checkBox.firstStrokeX += length / totalCheckOutLineStripCount;
        checkBox.firstStrokeY += length / totalCheckOutLineStripCount;
        checkBox.elapsed += checkBox.frameDelay;
        if (checkBox.elapsed <= checkBox.duration) {
            checkBox.postInvalidate();
            checkBox.handler.postDelayed(new CheckOutRunnable(checkBox), (int) checkBox.frameDelay);
        } else {
            checkBox.drawingFirstStroke = false;
            checkBox.elapsed = 0f;
            checkBox.handler.postDelayed(new CheckInRunnable(checkBox), (long) checkBox.frameDelay);
        }
    }
}
