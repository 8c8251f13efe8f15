/*
 * Turns the editing image a quarter turn and then renders its preview off the main thread.
 * onPreExecute shows the load indicator and rewrites the image's EXIF orientation on the main
 * thread. The new angle is therefore already set when doInBackground asks the image for a scaled
 * bitmap at the activity's target size. onPostExecute then shows that bitmap, clears
 * hasPendingStart and hides the indicator.
 */
package app.editor.scan;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.view.View;

import com.pelmezo.pdfscanner.activity.editor.AdjustmentsActivity;

import app.image.RotateEdit;

import java.io.File;

public class ImageLoadTask extends AsyncTask<File, Void, Bitmap> {

    public final AdjustmentsActivity activity;

    public ImageLoadTask(AdjustmentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        activity.loadIndicator.setVisibility(View.VISIBLE);

        // Turn a quarter clockwise: EXIF orientation 1 -> 6 -> 3 -> 8 -> 1
        switch (activity.scanImage.exif.orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                activity.scanImage.exif = new RotateEdit(ExifInterface.ORIENTATION_ROTATE_180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                activity.scanImage.exif = new RotateEdit(ExifInterface.ORIENTATION_ROTATE_270);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                activity.scanImage.exif = new RotateEdit(ExifInterface.ORIENTATION_NORMAL);
                break;
            // Normal orientation and every other value, mirrored ones included, become a 90 degree
            // turn.
            default:
                activity.scanImage.exif = new RotateEdit(ExifInterface.ORIENTATION_ROTATE_90);
                break;
        }
    }

    @Override
    public Bitmap doInBackground(File... files) {
        // The file only gates the work, because the bitmap comes from the activity's image. With
        // no existing file, the preview is given null.
        if (files.length != 0 && files[0] != null && files[0].exists()) {
            return activity.scanImage.getScaledBitmap(true, true, true, true,
                    activity.targetWidth, activity.targetHeight, false);
        }
        return null;
    }

    @Override
    public void onPostExecute(Bitmap saved) {
        super.onPostExecute(saved);
        activity.hasPendingStart = false;
        activity.previewImage.setImageBitmap(saved);
        activity.loadIndicator.setVisibility(View.INVISIBLE);
    }
}
