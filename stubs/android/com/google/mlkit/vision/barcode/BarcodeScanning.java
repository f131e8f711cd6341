// Stand-in for ML Kit's BarcodeScanning entry point: not the real library. Its clients really
// decode the frame, with ZXing, on the calling thread, and answer an already completed
// play-services Task: listeners added without an executor then run on the main looper.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

import stubs.mlkit.BarcodeDecoder;

public final class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient() {
        return getClient(new BarcodeScannerOptions.Builder().build());
    }

    public static BarcodeScanner getClient(final BarcodeScannerOptions options) {
        return new BarcodeScanner() {
            private boolean closed;

            @Override
            public Task<List<Barcode>> process(InputImage image) {
                if (closed) {
                    return Tasks.forException(new IllegalStateException("This detector is already closed!"));
                }
                try {
                    List<Barcode> codes = new ArrayList<>();
                    for (BarcodeDecoder.Found f : BarcodeDecoder.decode(image.uprightLuminance(), options.getBarcodeFormats())) {
                        codes.add(new Barcode(f.text, f.text, f.format));
                    }
                    return Tasks.forResult(codes);
                } catch (RuntimeException e) {
                    // The app's failure listeners are empty: leave a trace for whoever reads the log.
                    System.err.println("Barcode scanning stand-in failed: " + e);
                    return Tasks.forException(e);
                }
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
