/*
 * Round check box drawn by hand. Its size sets the stroke widths, the inset circle bounds and the
 * tick's start point. Drawing uses the animation fields while animating is set and the plain
 * checked state otherwise. setChecked and the click listener drive the state, and changes start
 * through a runnable posted to the main thread.
 */
package com.pelmezo.pdfscanner.util.checkbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelmezo.pdfscanner.R;

import app.ui.checkbox.CheckStartRunnable;
import app.ui.checkbox.CheckToggleListener;

/**
 * A round check box: checking fills its circle, then draws the tick in two strokes; unchecking
 * empties the circle. The app.ui.checkbox runnables step the animation through the fields below.
 */
public class CircleCheckBox extends View {
    /**
     * The target state; it changes as soon as setChecked runs, before the animation shows it.
     */
    public boolean checked;
    /**
     * While set, onDraw takes the fill from circleProgress instead of the checked state.
     */
    public boolean animating;
    public boolean drawingTick;
    /**
     * While drawing the tick: set means only the first stroke is shown, clear means both.
     */
    public boolean drawingFirstStroke;

    public float elapsed;
    /**
     * Milliseconds, as are duration and elapsed.
     */
    public float frameDelay = 10f;
    public float duration = 150f;
    public float circleProgress;
    /**
     * circleProgress is measured against this value, so 360 means a full fill.
     */
    public float circleLength = 360f;
    public float tickLength;
    public float tickStartX, tickStartY;
    public float firstStrokeX, firstStrokeY;
    public float secondStrokeX, secondStrokeY;

    /**
     * Bound to the main looper, so posts from it touch the view on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircleCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.LTGRAY);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setColor(Color.WHITE);
        // Clicks toggle through a listener, so taps need no external handler.
        setOnClickListener(new CheckToggleListener(this));
    }

    /** Sets the state; a change is animated. */
    public void setChecked(boolean checked) {
        // Setting the current state again returns without starting an animation.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        // Restarts the animation clock for the new change.
        elapsed = 0f;
        handler.post(new CheckStartRunnable(this));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 96x80 view gives size 80, circle stroke 5 and tick stroke 8.
        float size = Math.min(w, h);
        circlePaint.setStrokeWidth(size / 16f);
        tickPaint.setStrokeWidth(size / 10f);
        // The square is centered and inset by a sixteenth of its side. Example: 96x80 gives bounds
        // from (13, 5) to (83, 75).
        bounds.set((w - size) / 2f + size / 16f, (h - size) / 2f + size / 16f,
                (w + size) / 2f - size / 16f, (h + size) / 2f - size / 16f);
        // Example: size 80 gives a tick length of about 13.3, starting at (40, 44) in a 96x80
        // view.
        tickLength = size / 6f;
        tickStartX = w / 2f - size / 10f;
        tickStartY = h / 2f + size / 20f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(bounds, circlePaint);
        // While animating, progress is clamped to 0..circleLength. Otherwise it is full when
        // checked and zero when unchecked.
        float progress = animating ? Math.max(0f, Math.min(circleProgress, circleLength)) : (checked ? circleLength : 0f);
        if (progress > 0f) {
            // Filled as a pie from the top, clockwise. Example: progress 90 of 360 sweeps 90
            // degrees.
            canvas.drawArc(bounds, -90f, 360f * progress / circleLength, true, fillPaint);
        }
        // Every tick starts one tick length left of the tick's start point.
        float startX = tickStartX - tickLength, startY = tickStartY;
        // First stroke only, ending wherever the animation has moved firstStrokeX and firstStrokeY
        // to.
        if (drawingTick && drawingFirstStroke) {
            canvas.drawLine(startX, startY, firstStrokeX, firstStrokeY, tickPaint);
        } else if (drawingTick) {
            canvas.drawLine(startX, startY, firstStrokeX, firstStrokeY, tickPaint);
            canvas.drawLine(firstStrokeX, firstStrokeY, secondStrokeX, secondStrokeY, tickPaint);
        } else if (checked && !animating) {
            canvas.drawLine(startX, startY, tickStartX, tickStartY + tickLength, tickPaint);
            canvas.drawLine(tickStartX, tickStartY + tickLength, tickStartX + tickLength * 1.7f, tickStartY - tickLength * 0.7f, tickPaint);
        }
    }
}
