/*
 * Builds the contrast screen's preview bitmap on a background thread. The spinner appears before
 * the work starts. The activity's scan image is scaled to the size the activity recorded. The
 * result then replaces the preview, clears the activity's loading flag and hides the spinner.
 */
package app.editor.scan;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.pelmezo.pdfscanner.activity.editor.ContrastActivity;

import java.io.File;

public class ContrastPreviewTask extends AsyncTask<File, Void, Bitmap> {

    public final ContrastActivity activity;

    public ContrastPreviewTask(ContrastActivity activity) {
        this.activity = activity;
    }

    @Override
    public Bitmap doInBackground(File... files) {
        // Only the first file's presence and existence are checked; the bitmap itself comes from
        // the activity's scan image. An empty array or a missing file yields null, which clears
        // the preview.
        if (files.length != 0 && files[0] != null && files[0].exists()) {
            return activity.scanImage.getScaledBitmap(false, false,
                    true, true, activity.imageWidth, activity.imageHeight, false);
        }
        return null;
    }

    @Override
    public void onPostExecute(Bitmap saved) {
        super.onPostExecute(saved);
        // Cleared on the main thread here, so the activity can start another preview load.
        activity.loading = false;
        activity.previewImage.setImageBitmap(saved);
        activity.loadIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        activity.loadIndicator.setVisibility(View.VISIBLE);
    }
}
