/*
 * Draws a document outline path on the overlay as a filled shape with a white stroke of width 4.
 */
package app.ocr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.pelmezo.pdfscanner.util.ocr.GraphicOverlayView;

public class DocumentOutlineGraphic extends GraphicOverlayView.Graphic{

    public final Paint stroke, fill;

    public final Path path;

    public DocumentOutlineGraphic(GraphicOverlayView overlayView, Path path) {
        super(overlayView);
        stroke = new Paint();
        stroke.setColor(Color.WHITE);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(4.0f);

        fill = new Paint();
        fill.setColor(0xcccccccc);
        fill.setStyle(Paint.Style.FILL);

        this.path = path;
        // Requests a redraw of the overlay so the new outline appears; postInvalidate can be
        // called from a non-UI thread.
        overlay.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Fill is drawn first so the border stroke stays visible on top.
        canvas.drawPath(path, fill);
        canvas.drawPath(path, stroke);
    }
}
