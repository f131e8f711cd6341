package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.ImageFieldViewHolder

internal class ImageLoadAction(
        private val imageURL: String,
        private val activity: AssetActivity,
        private val holder: ImageFieldViewHolder
) {
    /**
     * imageURL is both the URL fetched and the key under which the callback caches the bitmap.
     */
    suspend operator fun invoke() {
        WebUtilities.getImageFromUrl(imageURL, ImageLoadCallback(activity, imageURL, holder))
    }
}
