/*
 * Shows the recognized text on the OCR screen and hides its progress bar. It touches views, so it
 * must run on the main thread.
 */
package app.editor.scan;

import android.view.View;

import com.google.mlkit.vision.text.Text;
import com.pelmezo.pdfscanner.activity.editor.OCRRecognizerActivity;

public class OcrResultRunnable implements Runnable {

    public final OCRRecognizerActivity activity;
    public final Text result;

    public OcrResultRunnable(OCRRecognizerActivity activity, Text result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        activity.ocrText.setText(result.getText());
        activity.progressBar.setVisibility(View.GONE);
    }
}
