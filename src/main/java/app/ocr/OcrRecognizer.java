/*
 * Holds an ML Kit text recognizer and a cancellable single-thread executor for OCR work, and hands
 * finished results to the recognizer screen.
 */
package app.ocr;

import com.pelmezo.pdfscanner.activity.editor.OCRRecognizerActivity;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;

import app.editor.scan.OcrResultRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OcrRecognizer {

    public final TextRecognizer recognizer;

    public CancellableExecutor executor;

    public OcrRecognizer() {
        recognizer = TextRecognition.getClient();

        ExecutorService executorService = Executors.newSingleThreadExecutor();

        this.executor = new CancellableExecutor(executorService);
    }

    public static void deliverResult(ActivityContext activityContext, Text ocrResult) {
        if (activityContext != null) {
            // A non-null context must be an OCRRecognizerActivity or this cast throws; a null
            // context drops the result.
            OCRRecognizerActivity ocrActivity = ((OCRRecognizerActivity) activityContext);

            // The result is handed to the UI thread through OcrResultRunnable.
            ocrActivity.runOnUiThread(new OcrResultRunnable(ocrActivity, ocrResult));
        }
    }

    public interface ActivityContext {
    }
}
