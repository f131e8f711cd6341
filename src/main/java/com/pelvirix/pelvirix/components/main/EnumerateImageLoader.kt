package com.pelvirix.pelvirix.components.main

import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.AssetViewHolder

import kotlin.jvm.internal.Ref

/**
 * Fetches imageURL.element. ImageLoadCallback caches the result and fills the view holder.
 */
internal fun SearchFragment.loadEnumerateImage(imageURL: Ref.ObjectRef<String>, viewHolder: AssetViewHolder) {
    WebUtilities.getImageFromUrl(imageURL.element, ImageLoadCallback(this, imageURL, viewHolder))
}
