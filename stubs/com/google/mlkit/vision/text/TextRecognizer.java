// Stands for com.google.mlkit.vision.text.TextRecognizer of ML Kit (not on Maven Central): hands the
// image file to the `tesseract` command (Debian's tesseract-ocr, English) on a background thread;
// the task succeeds with the text it prints, and fails when the command cannot run or fails.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(command -> {
            Thread thread = new Thread(command, "text-recognition");
            thread.setDaemon(true);
            thread.start();
        }, () -> new Text(recognize(image)));
    }

    private static String recognize(InputImage image) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("tesseract", image.getFile().getAbsolutePath(), "stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String text;
        try (InputStream out = process.getInputStream()) {
            text = new String(out.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (process.waitFor() != 0) throw new IOException("tesseract failed");
        return text.trim();
    }
}
