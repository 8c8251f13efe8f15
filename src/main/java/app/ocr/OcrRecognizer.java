package app.ocr;

import com.pelmezo.pdfscanner.activity.editor.OCRRecognizerActivity;
import com.google.mlkit.vision.text.internal.TextRecognizerImpl;

import app.editor.scan.OcrResultRunnable;

import d.d.b.a.i.j.e4;
import d.d.e.a.d.d_2;
import d.d.e.a.d.h;
import d.d.e.b.b.a_2;
import d.d.e.b.b.b_2;
import d.d.e.b.b.c_2;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OcrRecognizer {

    public final b_2 recognizer;

    public CancellableExecutor executor;

    public OcrRecognizer() {
        TextRecognizerImpl.a_2 factory = h.b().a(TextRecognizerImpl.a_2.class);

        if (factory != null) {
            c_2 defaultOptions = TextRecognizerImpl.f;
            d.d.e.b.b.d.a_2 recognizerDelegate = factory.a;
            d_2 executorSelector = factory.b;
            Executor optionsExecutor = defaultOptions.a;
            if (executorSelector == null) {
                throw null;
            } else {
                // Use the options' executor, or the selector's default one when none is set
                Executor selectedExecutor;
                if (optionsExecutor == null) selectedExecutor = executorSelector.a.get();
                else {
                    selectedExecutor = optionsExecutor;
                }
                e4 recognizerConfig = factory.c;
                recognizer = new TextRecognizerImpl(recognizerDelegate, selectedExecutor, recognizerConfig);

                ExecutorService executorService = Executors.newSingleThreadExecutor();

                this.executor = new CancellableExecutor(executorService);
            }
        } else {
            throw null;
        }
    }

    public static void deliverResult(ActivityContext activityContext, a_2 ocrResult) {
        if (activityContext != null) {
            OCRRecognizerActivity ocrActivity = ((OCRRecognizerActivity) activityContext);

            ocrActivity.runOnUiThread(new OcrResultRunnable(ocrActivity, ocrResult));
        }
    }

    public interface ActivityContext {
    }
}
