package com.pelvirix.pelvirix.components.main

import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.AssetViewHolder

/**
 * Fetches imageURL. ImageLoadCallback caches the result and fills the view holder.
 */
internal fun SearchFragment.loadAssetImage(imageURL: String, viewHolder: AssetViewHolder) {
    WebUtilities.getImageFromUrl(imageURL, ImageLoadCallback(this, imageURL, viewHolder))
}
