package com.pelmezo.pdfscanner.util.ocr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview: it draws its graphics (the detected document outline).
 */
public class GraphicOverlayView extends View {
    public final Object lock = new Object();
    public final List<Graphic> graphics = new ArrayList<>();

    public GraphicOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Removes all graphics. */
    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    /** One item drawn on the overlay. */
    public abstract static class Graphic {
        public GraphicOverlayView overlay;

        public Graphic(GraphicOverlayView overlay) {
            this.overlay = overlay;
        }

        public void draw(Canvas canvas) {
        }
    }
}
