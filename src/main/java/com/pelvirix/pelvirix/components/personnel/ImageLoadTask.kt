/*
 * Downloads a bitmap from imageURL and stores it in the activity's imageCache under that URL. It
 * then sets the bitmap on the holder's image view on the UI thread.
 */
package com.pelvirix.pelvirix.components.personnel

import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.ImageFieldViewHolder

internal class ImageLoadTask(
    private val activity: CreatePersonnelActivity,
    private val imageURL: String,
    private val viewHolder: ImageFieldViewHolder
) {

    fun loadImage() {
        WebUtilities.getImageFromUrl(imageURL) { resp, fuelError ->
            resp?.let {
                activity.imageCache.put(imageURL, it)
                activity.runOnUiThread {
                    viewHolder.imageView.setImageBitmap(null)
                    viewHolder.imageView.setImageBitmap(it)
                }
            }
        }
    }
}
