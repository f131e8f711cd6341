/*
 * Turns a Fuel byte response into a Bitmap for completion, passing the Fuel error alongside.
 */
package com.pelvirix.pelvirix.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result

class ImageResponseCallback(
    private val completion: (Bitmap?, FuelError?) -> Unit
) : (Result<ByteArray, FuelError>) -> Unit {

    override fun invoke(result: Result<ByteArray, FuelError>) {

        val (data, error) = result

        // A missing body or a decode that throws leaves the image null; decodeByteArray also
        // returns null for bytes it cannot decode.
        val image: Bitmap? = if (data != null) {
            try {
                BitmapFactory.decodeByteArray(data, 0, data.size)
            } catch (e: Exception) {
                null
            }
        } else null

        completion(image, error)
    }
}
