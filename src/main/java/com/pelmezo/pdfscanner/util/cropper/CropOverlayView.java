/*
 * Draws a four-sided crop outline with a round handle at each corner and lets one finger drag a
 * corner within the view. Nothing is drawn until setCropPoints or resetCropPoints fills keys 0 to
 * 3. onTouchEvent grabs the nearest corner on down and moves that Point object in place. On lift
 * or cancel it calls the listener once, only if a corner moved, passing the live array that
 * getCropPoints also returns.
 */
package com.pelmezo.pdfscanner.util.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/*
 * Overlay with four draggable corners marking the part of a page to keep.
 * Corner keys: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right (view pixels).
 */
public class CropOverlayView extends View {
    /** Corners of the crop area */
    public SparseArray<Point> cropPoints = new SparseArray<>();
    /** Told when the user has moved a corner */
    public OnCropChangeListener cropListener;
    /** Corner being dragged, -1 if none */
    public int dragIndex = -1;
    /** Set when the dragged corner has moved */
    public boolean dragMoved = false;
    /** Radius of the drawn corner handles */
    public float handleRadius;
    public Paint linePaint;
    public Paint handlePaint;

    public CropOverlayView(Context context) {
        this(context, null);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is given in dp: at density 2.0 it is 24 px, the outline stroke 6 px and the
        // grab reach in onTouchEvent 72 px.
        handleRadius = 12 * getResources().getDisplayMetrics().density;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(handleRadius / 4);
        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(Color.WHITE);
    }

    public void setCropListener(OnCropChangeListener listener) {
        cropListener = listener;
    }

    public void setCropPoints(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
        cropPoints.put(0, topLeft);
        cropPoints.put(1, topRight);
        cropPoints.put(2, bottomLeft);
        cropPoints.put(3, bottomRight);
        invalidate();
    }

    /**
     * Set the corners to those of the whole view
     */
    public void resetCropPoints() {
        // Uses the current size, so before layout, when width and height are 0, all four corners
        // land on (0, 0).
        setCropPoints(new Point(0, 0), new Point(getWidth(), 0),
                new Point(0, getHeight()), new Point(getWidth(), getHeight()));
    }

    public SparseArray<Point> getCropPoints() {
        return cropPoints;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The loops below read keys 0 to 3 and would get null for a missing one, so drawing waits
        // until all four are set.
        if (cropPoints.size() != 4) {
            return;
        }

        // Edges run top-left, top-right, bottom-right, bottom-left
        int[] order = new int[]{0, 1, 3, 2};
        // The (i + 1) % 4 wrap makes the fourth edge run from bottom-left (key 2) back to top-left
        // (key 0), closing the outline.
        for (int i = 0; i < 4; i++) {
            Point from = cropPoints.get(order[i]);
            Point to = cropPoints.get(order[(i + 1) % 4]);
            canvas.drawLine(from.x, from.y, to.x, to.y, linePaint);
        }
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(cropPoints.get(i).x, cropPoints.get(i).y, handleRadius, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Moves use the clamped position: a touch at x = -10 gives 0 and one at width + 5 gives
        // width, so a corner can't leave the view. The nearest-corner search below uses the raw
        // position.
        int x = Math.max(0, Math.min(getWidth(), (int) event.getX()));
        int y = Math.max(0, Math.min(getHeight(), (int) event.getY()));

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Take the nearest corner within reach of the touch
                float reach = handleRadius * 3;
                dragIndex = -1;
                dragMoved = false;
                // Reads each index as a key, which works because the keys are exactly 0 to 3. Each
                // closer corner shrinks reach, so the nearest corner within three handle radii
                // wins, and a tie keeps the lower key.
                for (int i = 0; i < cropPoints.size(); i++) {
                    Point point = cropPoints.get(i);
                    float distance = (float) Math.hypot(point.x - event.getX(), point.y - event.getY());
                    if (distance < reach) {
                        reach = distance;
                        dragIndex = i;
                    }
                }
                // Returning false when no corner is in reach declines the gesture, so its later
                // move and up events don't come here.
                return dragIndex != -1;
            }
            case MotionEvent.ACTION_MOVE: {
                Point point = dragIndex != -1 ? cropPoints.get(dragIndex) : null;
                // A corner moves and redraws only when the clamped pixel changes, so a finger
                // resting on one pixel leaves dragMoved false and no listener call follows.
                if ((point != null) && ((point.x != x) || (point.y != y))) {
                    point.set(x, y);
                    dragMoved = true;
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dragIndex = -1;
                if (dragMoved) {
                    dragMoved = false;
                    if (cropListener != null) {
                        cropListener.onCropChanged(cropPoints);
                    }
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public interface OnCropChangeListener {
        void onCropChanged(SparseArray<Point> corners);
    }
}
