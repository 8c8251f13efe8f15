// Stands for com.google.mlkit.vision.text.Text of ML Kit (not on Maven Central): recognized text.
package com.google.mlkit.vision.text;

public class Text {

    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
