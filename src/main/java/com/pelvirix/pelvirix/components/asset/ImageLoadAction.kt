package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.ImageFieldViewHolder

internal class ImageLoadAction(
        private val displayData: String,
        private val activity: AssetActivity,
        private val holder: ImageFieldViewHolder
) {
    /**
     * displayData is both the URL fetched and the key under which the callback caches the bitmap.
     */
    suspend operator fun invoke() {
        WebUtilities.getImageFromUrl(displayData, ImageLoadCallback(activity, displayData, holder))
    }
}
