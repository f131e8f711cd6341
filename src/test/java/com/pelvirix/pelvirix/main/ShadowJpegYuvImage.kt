/*
 * Replaces YuvImage.compressToJpeg under Robolectric. It converts the requested rectangle of the
 * NV21 data to RGB pixel by pixel, then writes it as JPEG through ImageIO at the requested
 * quality. Tests enable it with @Config(shadows = ...), and @RealObject gives access to the
 * shadowed image's data and size.
 */
package com.pelvirix.pelvirix.main

import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/** YuvImage.compressToJpeg is native and answers false under Robolectric: this one encodes the NV21 frame with ImageIO. */
@Implements(YuvImage::class)
class ShadowJpegYuvImage {
    /**
     * Robolectric fills this with the YuvImage being shadowed.
     */
    @RealObject lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val data = real.yuvData; val w = real.width; val h = real.height
        val img = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (y in rectangle.top until rectangle.bottom) for (x in rectangle.left until rectangle.right) {
            val yy = (data[y * w + x].toInt() and 255)
            // The interleaved chroma plane starts after the w×h luma plane and has one pair per
            // 2×2 block. For x 5, y 3 in a 640×480 frame, the pair sits at 307200 + 1·640 + 2·2 =
            // 307844.
            val uv = w * h + (y / 2) * w + (x / 2) * 2
            // Within each pair V comes first, then U, both centred on 128.
            val v = (data[uv].toInt() and 255) - 128; val u = (data[uv + 1].toInt() and 255) - 128
            fun c(n: Double) = n.toInt().coerceIn(0, 255)
            // Standard YCbCr-to-RGB weights are applied, with each channel clamped to 0..255
            // before it is packed into the pixel.
            img.setRGB(x - rectangle.left, y - rectangle.top,
                (c(yy + 1.402 * v) shl 16) or (c(yy - 0.344 * u - 0.714 * v) shl 8) or c(yy + 1.772 * u))
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        // The 0..100 quality is scaled to ImageIO's 0..1, so 80 becomes 0.8.
        val param = writer.defaultWriteParam.apply { compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionQuality = quality / 100f }
        ImageIO.createImageOutputStream(stream).use { writer.output = it; writer.write(null, IIOImage(img, null, null), param) }
        writer.dispose(); return true
    }
}
