/*
 * Turns a photo that CameraX has written to a file into a new page of the scanner's document. On
 * success it builds a ScanPage with default color, brightness, contrast, orientation and markup
 * edits. If corners were detected in the preview, it scales them into the saved image's pixel
 * space as the crop. It then adds the page and posts a done task to the UI thread; on failure it
 * clears the saving flag and posts an error task.
 */
package com.pelmezo.pdfscanner.activity.scanner;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import app.folder.ScanPage;
import app.image.BrightnessEdit;
import app.image.ColorEdit;
import app.image.ContrastEdit;
import app.image.CropEdit;
import app.image.MarkupEdit;
import app.image.RotateEdit;
import app.scanner.tasks.ScannerCaptureDoneTask;
import app.scanner.tasks.ScannerSaveErrorTask;

import java.io.File;

public class ScannerActivityFileCallback implements ImageCapture.OnImageSavedCallback {
    public final ScannerActivity activity;
    public final File file;
    public final String name;

    public ScannerActivityFileCallback(final ScannerActivity ctx, final File outputFile, final String outputName) {
        activity = ctx;
        file = outputFile;
        name = outputName;
    }

    @Override
    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
        ScanPage newPage = new ScanPage(activity, name);

        newPage.colorFilter = new ColorEdit(1);

        byte defaultBrightness = 50;
        newPage.brightness = new BrightnessEdit(defaultBrightness);

        byte defaultContrast = 50;
        newPage.contrast = new ContrastEdit(defaultContrast);

        newPage.exif = new RotateEdit(ExifInterface.ORIENTATION_NORMAL);
        newPage.watermark = new MarkupEdit();

        // The last detected corners are in preview coordinates: crop the picture to them
        int previewWidth = activity.previewView.getWidth();
        int previewHeight = activity.previewView.getHeight();
        // Cropping needs a detected top-left corner and a laid-out preview, since its size is the
        // divisor.
        if (activity.topLeft != null && previewWidth > 0 && previewHeight > 0) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the image's width and height without decoding its
            // pixels.
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

            // Preview-to-image factors per axis: a 1080x1920 preview with a 3024x4032 image gives
            // 2.8 and 2.1, so the point (100, 200) becomes (280, 420).
            float scaleX = bounds.outWidth / (float) previewWidth;
            float scaleY = bounds.outHeight / (float) previewHeight;

            newPage.corners = new CropEdit(toImage(activity.topLeft, scaleX, scaleY), toImage(activity.topRight, scaleX, scaleY),
                    toImage(activity.bottomLeft, scaleX, scaleY), toImage(activity.bottomRight, scaleX, scaleY));
        }

        newPage.getBitmap(true);

        activity.scanDocument.addPage(newPage);

        activity.runOnUiThread(new ScannerCaptureDoneTask(this));
    }

    @Override
    public void onError(ImageCaptureException exception) {
        // Clearing isSaving before the UI error task runs lets the activity accept a new capture.
        activity.isSaving = false;
        activity.runOnUiThread(new ScannerSaveErrorTask(this));
    }

    private static Point toImage(Point previewPoint, float scaleX, float scaleY) {
        return new Point((int) (previewPoint.x * scaleX), (int) (previewPoint.y * scaleY));
    }
}
