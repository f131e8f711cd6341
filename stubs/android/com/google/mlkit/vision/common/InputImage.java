// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): not the real library, only the
// factories the app calls. It keeps the frame (NV21/YV12 bytes or a Bitmap) and its rotation; the
// replacement scanners turn it into an upright grey image with uprightLuminance().
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

import stubs.mlkit.Luminance;

public class InputImage {
    public static final int IMAGE_FORMAT_BITMAP = -1;
    public static final int IMAGE_FORMAT_NV21 = 17;
    public static final int IMAGE_FORMAT_YV12 = 842094169;

    private final byte[] bytes;
    private final Bitmap bitmap;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(byte[] bytes, Bitmap bitmap, int width, int height, int rotationDegrees, int format) {
        if (rotationDegrees % 90 != 0) {
            throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
        }
        this.bytes = bytes;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.rotationDegrees = ((rotationDegrees % 360) + 360) % 360;
        this.format = format;
    }

    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        if (format != IMAGE_FORMAT_NV21 && format != IMAGE_FORMAT_YV12) {
            throw new IllegalArgumentException("Only NV21 and YV12 byte arrays are supported");
        }
        return new InputImage(byteArray, null, width, height, rotationDegrees, format);
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(null, bitmap, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees, IMAGE_FORMAT_BITMAP);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getRotationDegrees() { return rotationDegrees; }

    public int getFormat() { return format; }

    public Bitmap getBitmapInternal() { return bitmap; }

    /** Stand-in only: the frame's grey values, turned upright by the rotation. */
    public Luminance uprightLuminance() {
        Luminance lum;
        if (bitmap != null) {
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            lum = Luminance.fromArgb(argb, width, height);
        } else {
            lum = Luminance.fromYuv(bytes, width, height); // Y plane first in both NV21 and YV12
        }
        return lum.rotatedClockwise(rotationDegrees);
    }
}
