// Stand-in helper for the ML Kit replacement (not part of ML Kit): an 8-bit grey image as a plain
// array, with the conversions the replacement needs. No Android class is used here, so the decode
// paths can be run on a plain JVM.
package stubs.mlkit;

import java.awt.image.BufferedImage;

public final class Luminance {
    public final byte[] pixels;
    public final int width;
    public final int height;

    public Luminance(byte[] pixels, int width, int height) {
        if (width <= 0 || height <= 0 || pixels.length < width * height) {
            throw new IllegalArgumentException("image data too short for " + width + "x" + height);
        }
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    /** The luminance plane of an NV21 or YV12 frame: its first width*height bytes. */
    public static Luminance fromYuv(byte[] frame, int width, int height) {
        if (width <= 0 || height <= 0 || frame.length < width * height) {
            throw new IllegalArgumentException("frame data too short for " + width + "x" + height);
        }
        byte[] y = new byte[width * height];
        System.arraycopy(frame, 0, y, 0, y.length);
        return new Luminance(y, width, height);
    }

    /** Grey values of packed ARGB pixels (as android.graphics.Bitmap#getPixels gives them). */
    public static Luminance fromArgb(int[] argb, int width, int height) {
        byte[] y = new byte[width * height];
        for (int i = 0; i < y.length; i++) {
            int p = argb[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            y[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
        return new Luminance(y, width, height);
    }

    /** Grey values of any java.awt image. */
    public static Luminance fromImage(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        return fromArgb(image.getRGB(0, 0, w, h, null, 0, w), w, h);
    }

    /**
     * This image turned clockwise by the given degrees (0, 90, 180 or 270), which is how ML Kit
     * reads an InputImage's rotation: the turn that makes the frame upright.
     */
    public Luminance rotatedClockwise(int degrees) {
        int d = ((degrees % 360) + 360) % 360;
        if (d == 0) return this;
        int w = width, h = height;
        byte[] out = new byte[w * h];
        switch (d) {
            case 90:
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        out[x * h + (h - 1 - y)] = pixels[y * w + x];
                return new Luminance(out, h, w);
            case 180:
                for (int i = 0; i < w * h; i++) out[w * h - 1 - i] = pixels[i];
                return new Luminance(out, w, h);
            case 270:
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        out[(w - 1 - x) * h + y] = pixels[y * w + x];
                return new Luminance(out, h, w);
            default:
                throw new IllegalArgumentException("rotation must be a multiple of 90: " + degrees);
        }
    }

    public BufferedImage toImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, width, height, pixels);
        return image;
    }
}
