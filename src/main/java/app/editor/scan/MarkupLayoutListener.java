/*
 * Once the markup preview has a size, shows the page bitmap in it. It then resizes the paint view
 * to the scale at which the page fits the preview and hands it the markup bitmap, so strokes line
 * up with the page.
 */
package app.editor.scan;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pelmezo.pdfscanner.activity.editor.MarkupActivity;

public class MarkupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final MarkupActivity activity;
    public final Bitmap imageBitmap;

    public MarkupLayoutListener(MarkupActivity activity, Bitmap imageBitmap) {
        this.activity = activity;
        this.imageBitmap = imageBitmap;
    }

    @Override
    public void onGlobalLayout() {
        // A zero width means the preview is not measured yet; returning keeps the listener
        // registered so a later pass tries again. A null bitmap also returns without
        // unregistering.
        if (activity.previewImage.getWidth() == 0 || imageBitmap == null) return;
        activity.previewImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.previewImage.setImageBitmap(imageBitmap);

        // Lay the canvas over the page as the preview fits it
        activity.zoomLevel = Math.min((float) activity.previewImage.getWidth() / imageBitmap.getWidth(),
                (float) activity.previewImage.getHeight() / imageBitmap.getHeight());
        // Example: preview 1080x1600 and bitmap 2160x2880 give zoom min(0.5, 0.5556) = 0.5, so the
        // paint view becomes 1080x1440.
        ViewGroup.LayoutParams params = activity.paintView.getLayoutParams();
        params.width = Math.round(imageBitmap.getWidth() * activity.zoomLevel);
        params.height = Math.round(imageBitmap.getHeight() * activity.zoomLevel);
        activity.paintView.setLayoutParams(params);
        // Set after the new size so the paint view gets the markup bitmap at the fitted
        // dimensions.
        activity.paintView.setBitmap(activity.markupBitmap);
    }
}
