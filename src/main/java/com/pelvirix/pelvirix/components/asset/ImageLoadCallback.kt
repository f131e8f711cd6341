package com.pelvirix.pelvirix.components.asset

import android.graphics.Bitmap

import com.github.kittinunf.fuel.core.FuelError
import com.pelvirix.pelvirix.views.ImageFieldViewHolder

internal class ImageLoadCallback(
        private val activity: AssetActivity,
        private val imageURL: String,
        private val holder: ImageFieldViewHolder
) : (Bitmap?, FuelError?) -> Unit {
    override fun invoke(result: Bitmap?, error: FuelError?) {
        // A null bitmap, including one returned alongside an error, leaves both the cache and the
        // image view unchanged.
        result?.let {
            activity.imageCache.put(imageURL, it)
            // The view update is posted to the UI thread because this callback may run on another
            // thread. A holder rebound meanwhile waits for another URL, or none, and is left as is.
            activity.runOnUiThread {
                if (holder.imageView.tag == imageURL) {
                    holder.imageView.setImageBitmap(null)
                    holder.imageView.setImageBitmap(result)
                }
            }
        }
    }
}
