// Stand-in for ML Kit's TextRecognition entry point: not the real library. Its clients hand the
// upright grey image to Tesseract (tess4j, system libtesseract, Debian's English tessdata) on the
// calling thread and answer an already completed play-services Task: listeners added without an
// executor then run on the main looper.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import stubs.mlkit.TextReader;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient() {
        return getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer() {
            private boolean closed;

            @Override
            public Task<Text> process(InputImage image) {
                if (closed) {
                    return Tasks.forException(new IllegalStateException("This detector is already closed!"));
                }
                try {
                    return Tasks.forResult(Text.fromLines(TextReader.read(image.uprightLuminance().toImage())));
                } catch (Exception | LinkageError e) {
                    // The app's failure listeners are empty: leave a trace for whoever reads the log.
                    System.err.println("Text recognition stand-in failed: " + e);
                    return Tasks.forException(e instanceof Exception ? (Exception) e : new RuntimeException(e));
                }
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
