// Stand-in for ML Kit's BarcodeScannerOptions: not the real library. Holds the formats to look for.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    private final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    /** An OR of Barcode.FORMAT_* values; FORMAT_ALL_FORMATS (0) means all. */
    public int getBarcodeFormats() { return formats; }

    public static class Builder {
        private int formats = Barcode.FORMAT_ALL_FORMATS;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            int f = format;
            for (int m : moreFormats) f |= m;
            formats = f;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
