// Stands for com.lht.paintview.PaintView, a freehand drawing view library that no registry serves:
// a small working replacement with the members the markup screen calls.
package com.lht.paintview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each touch gesture as one stroke. ACTION_DOWN starts a new path with a paint built from
 * the current colour and width, so later setColor calls leave earlier strokes alone. Moves and the
 * lift extend the path, and the lift reports the stroke count. Paths and paints stay paired by
 * index, and drawing paints the background, then the stretched bitmap, then the strokes in order.
 */
public class PaintView extends View {

    /** Told after each finished stroke and after the strokes are cleared. */
    public interface OnDrawListener {
        void afterEachPaint(int strokeCount);
    }

    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private OnDrawListener onDrawListener;
    private Bitmap bitmap;
    private int bgColor = Color.WHITE;
    private int color = Color.BLACK;
    private int strokeWidth = 8;
    private boolean paintEnable = true;

    public PaintView(Context context) {
        super(context);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setPaintEnable(boolean paintEnable) {
        this.paintEnable = paintEnable;
    }

    public void setOnDrawListener(OnDrawListener onDrawListener) {
        this.onDrawListener = onDrawListener;
    }

    /** The picture drawn under the strokes, stretched over the view. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    /** Removes every stroke. */
    public void clear() {
        paths.clear();
        paints.clear();
        invalidate();
        if (onDrawListener != null) onDrawListener.afterEachPaint(0);
    }

    /** The drawing at the view's size: the strokes, over the set picture when withBitmap. */
    public Bitmap getBitmap(boolean withBitmap) {
        Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(result), withBitmap);
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        draw(canvas, true);
    }

    private void draw(Canvas canvas, boolean withBitmap) {
        canvas.drawColor(bgColor);
        if (withBitmap && bitmap != null)
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        for (int i = 0; i < paths.size(); i++) canvas.drawPath(paths.get(i), paints.get(i));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!paintEnable) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(color);
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                Path path = new Path();
                path.moveTo(event.getX(), event.getY());
                paths.add(path);
                paints.add(paint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (paths.isEmpty()) return false;
                paths.get(paths.size() - 1).lineTo(event.getX(), event.getY());
                if (event.getActionMasked() == MotionEvent.ACTION_UP && onDrawListener != null)
                    onDrawListener.afterEachPaint(paths.size());
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
