// Stand-in for ML Kit's TextRecognizerOptions: not the real library; it carries nothing (Latin
// script, read with Tesseract's English data).
package com.google.mlkit.vision.text;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}

    public static class Builder {
        public TextRecognizerOptions build() {
            return DEFAULT_OPTIONS;
        }
    }
}
