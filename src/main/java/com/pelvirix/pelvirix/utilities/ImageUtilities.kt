package com.pelvirix.pelvirix.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.jvm.Throws

object ImageUtilities {

    /**
     * Helper method to create an image file
     * @param context Activity context
     * @return File with .jpg extension
     */
    @Throws(IOException::class)
    fun createImageFile(context: Context): File {
        // Locale.US keeps the timestamp digits ASCII on any device locale. createTempFile adds a
        // unique suffix, so two calls in the same second do not collide.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // Throws when external storage is unavailable, because getExternalFilesDir returns null
        // then.
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!

        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir)
    }

    fun handleSamplingAndRotationBitmap(context: Context, selectedImage: Uri): Bitmap {
        val MAX_HEIGHT = 1024
        val MAX_WIDTH = 1024

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        // This pass only fills outWidth and outHeight, with no pixel memory allocated.
        options.inJustDecodeBounds = true
        var imageStream = context.contentResolver.openInputStream(selectedImage)
        BitmapFactory.decodeStream(imageStream, null, options)
        imageStream?.close()

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        // The stream is reopened because the bounds pass consumed the first one.
        imageStream = context.contentResolver.openInputStream(selectedImage)
        var img = BitmapFactory.decodeStream(imageStream, null, options)
        imageStream?.close()

        // Throws if the image could not be decoded.
        img = rotateImageIfRequired(context, img!!, selectedImage)
        return img
    }

    //Computes largest possible size for image decoding
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // Example: a 4000x3000 image with 1024 limits gives ratios round(2.93)=3 and
        // round(3.91)=4, so the sample size is 3. Then 12,000,000/9 = 1,333,333, which is under
        // the 2,097,152 cap, so the result stays 3.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            val heightRatio = Math.round(height.toFloat() / reqHeight.toFloat())
            val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into the memory of the device.
            val totalPixels = width.toFloat() * height.toFloat()

            // Anything more than 2x the requested pixels we'll sample down further
            val totalReqPixelsCap = (reqWidth * reqHeight * 2).toFloat()

            // The loop raises the sample size until the decoded pixel count is at most twice the
            // requested area.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++
            }
        }
        return inSampleSize
    }

    //Rotate an image if required
    @Throws(IOException::class)
    private fun rotateImageIfRequired(context: Context, img: Bitmap, selectedImage: Uri): Bitmap {
        val inputStream = context.contentResolver.openInputStream(selectedImage)

        val ei: ExifInterface
        // The stream constructor is used above API 23. Older versions read from the Uri path,
        // which must be a file path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) ei = ExifInterface(inputStream!!)
        else ei = ExifInterface(selectedImage.path!!)
        inputStream?.close()

        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL)

        // Flipped and transposed orientations are returned unrotated.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90  -> rotateImage(img, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(img, 180)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(img, 270)
            else -> {
                img
            }
        }
    }

    //Helper function for rotating image
    private fun rotateImage(img: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        // The source bitmap is recycled, so callers must use only the returned bitmap.
        val rotatedImg = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
        img.recycle()
        return rotatedImg
    }
}
