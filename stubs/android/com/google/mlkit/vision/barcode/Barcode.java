// Stand-in for ML Kit's Barcode (com.google.mlkit.vision.barcode): not the real library. A found
// code's raw and display value and its format, with ML Kit's format constants.
package com.google.mlkit.vision.barcode;

import stubs.mlkit.BarcodeDecoder;

public class Barcode {
    public static final int FORMAT_UNKNOWN = BarcodeDecoder.FORMAT_UNKNOWN;
    public static final int FORMAT_ALL_FORMATS = BarcodeDecoder.FORMAT_ALL;
    public static final int FORMAT_CODE_128 = BarcodeDecoder.FORMAT_CODE_128;
    public static final int FORMAT_CODE_39 = BarcodeDecoder.FORMAT_CODE_39;
    public static final int FORMAT_CODE_93 = BarcodeDecoder.FORMAT_CODE_93;
    public static final int FORMAT_CODABAR = BarcodeDecoder.FORMAT_CODABAR;
    public static final int FORMAT_DATA_MATRIX = BarcodeDecoder.FORMAT_DATA_MATRIX;
    public static final int FORMAT_EAN_13 = BarcodeDecoder.FORMAT_EAN_13;
    public static final int FORMAT_EAN_8 = BarcodeDecoder.FORMAT_EAN_8;
    public static final int FORMAT_ITF = BarcodeDecoder.FORMAT_ITF;
    public static final int FORMAT_QR_CODE = BarcodeDecoder.FORMAT_QR_CODE;
    public static final int FORMAT_UPC_A = BarcodeDecoder.FORMAT_UPC_A;
    public static final int FORMAT_UPC_E = BarcodeDecoder.FORMAT_UPC_E;
    public static final int FORMAT_PDF417 = BarcodeDecoder.FORMAT_PDF417;
    public static final int FORMAT_AZTEC = BarcodeDecoder.FORMAT_AZTEC;

    private final String rawValue;
    private final String displayValue;
    private final int format;

    /**
     * ML Kit's Barcode also reports bounds, corner points and a value type; this stub holds only
     * the raw value, display value and format.
     */
    public Barcode(String rawValue, String displayValue, int format) {
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.format = format;
    }

    public String getRawValue() { return rawValue; }

    public String getDisplayValue() { return displayValue; }

    public int getFormat() { return format; }
}
