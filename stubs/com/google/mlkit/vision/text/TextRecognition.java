// Stands for com.google.mlkit.vision.text.TextRecognition of ML Kit (not on Maven Central), which
// needs Google Play services and a native model on a device: gives the text recognizer.
package com.google.mlkit.vision.text;

public final class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient() {
        return new TextRecognizer();
    }
}
