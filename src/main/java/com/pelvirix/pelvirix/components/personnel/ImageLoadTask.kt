package com.pelvirix.pelvirix.components.personnel

import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.ImageFieldViewHolder
import kotlin.jvm.internal.Ref

internal class ImageLoadTask(
    private val activity: CreatePersonnelActivity,
    private val displayData: Ref.ObjectRef<String>,
    private val viewHolder: ImageFieldViewHolder
) {

    fun loadImage() {
        WebUtilities.getImageFromUrl(displayData.element) { resp, fuelError ->
            resp?.let {
                // Rereads displayData.element for the key, so a change since the request
                // mismatches key and image.
                activity.imageCache.put(displayData.element, it)
                val holder = viewHolder
                // Only the view update is moved to the UI thread.
                activity.runOnUiThread {
                    holder.imageView.setImageBitmap(null)
                    holder.imageView.setImageBitmap(it)
                }
            }
        }
    }
}
