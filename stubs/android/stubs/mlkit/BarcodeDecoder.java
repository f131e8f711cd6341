// Stand-in helper for the ML Kit barcode replacement (not part of ML Kit): finds barcodes in a grey
// image with ZXing and names their formats with ML Kit's Barcode.FORMAT_* values. Plain arrays only.
package stubs.mlkit;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BarcodeDecoder {
    // ML Kit's Barcode.FORMAT_* values.
    public static final int FORMAT_UNKNOWN = -1, FORMAT_ALL = 0, FORMAT_CODE_128 = 1, FORMAT_CODE_39 = 2, FORMAT_CODE_93 = 4, FORMAT_CODABAR = 8,
            FORMAT_DATA_MATRIX = 16, FORMAT_EAN_13 = 32, FORMAT_EAN_8 = 64, FORMAT_ITF = 128, FORMAT_QR_CODE = 256, FORMAT_UPC_A = 512, FORMAT_UPC_E = 1024,
            FORMAT_PDF417 = 2048, FORMAT_AZTEC = 4096;

    /** One code found: its text and its ML Kit format value. */
    public static final class Found {
        public final String text;
        public final int format;

        Found(String text, int format) {
            this.text = text;
            this.format = format;
        }

        @Override
        public String toString() {
            return "Found(" + text + ", " + format + ")";
        }
    }

    private BarcodeDecoder() {}

    /**
     * Every code in the image whose format is in formatMask (an OR of ML Kit format values; 0 means
     * all). The image is read as given and, if nothing is found, a quarter turn further, so 1D codes
     * lying across the frame are read too.
     */
    public static List<Found> decode(Luminance image, int formatMask) {
        List<Found> found = decodeOnce(image, formatMask);
        if (found.isEmpty()) {
            found = decodeOnce(image.rotatedClockwise(90), formatMask);
        }
        return found;
    }

    private static List<Found> decodeOnce(Luminance image, int formatMask) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Set<BarcodeFormat> formats = zxingFormats(formatMask);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        LuminanceSource source = new PlanarYUVLuminanceSource(image.pixels, image.width, image.height,
                0, 0, image.width, image.height, false);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(reader).decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            results = new Result[0];
        }
        Map<String, Found> unique = new LinkedHashMap<>();
        for (Result r : results) {
            int format = mlKitFormat(r.getBarcodeFormat());
            if (r.getText() != null && (formatMask == FORMAT_ALL || (formatMask & format) != 0)) {
                unique.putIfAbsent(format + ":" + r.getText(), new Found(r.getText(), format));
            }
        }
        return new ArrayList<>(unique.values());
    }

    static Set<BarcodeFormat> zxingFormats(int formatMask) {
        Set<BarcodeFormat> all = EnumSet.noneOf(BarcodeFormat.class);
        for (BarcodeFormat f : BarcodeFormat.values()) {
            int m = mlKitFormat(f);
            if (m != FORMAT_UNKNOWN && (formatMask == FORMAT_ALL || (formatMask & m) != 0)) all.add(f);
        }
        return all;
    }

    public static int mlKitFormat(BarcodeFormat f) {
        switch (f) {
            case CODE_128: return FORMAT_CODE_128;
            case CODE_39: return FORMAT_CODE_39;
            case CODE_93: return FORMAT_CODE_93;
            case CODABAR: return FORMAT_CODABAR;
            case DATA_MATRIX: return FORMAT_DATA_MATRIX;
            case EAN_13: return FORMAT_EAN_13;
            case EAN_8: return FORMAT_EAN_8;
            case ITF: return FORMAT_ITF;
            case QR_CODE: return FORMAT_QR_CODE;
            case UPC_A: return FORMAT_UPC_A;
            case UPC_E: return FORMAT_UPC_E;
            case PDF_417: return FORMAT_PDF417;
            case AZTEC: return FORMAT_AZTEC;
            default: return FORMAT_UNKNOWN;
        }
    }
}
