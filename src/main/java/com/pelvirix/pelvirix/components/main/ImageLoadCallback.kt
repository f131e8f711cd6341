package com.pelvirix.pelvirix.components.main

import android.graphics.Bitmap
import android.view.View

import com.github.kittinunf.fuel.core.FuelError
import com.pelvirix.pelvirix.views.AssetViewHolder

/**
 * Stores a loaded bitmap in the fragment's imageCache under the URL, then shows it in the view
 * holder.
 */
internal class ImageLoadCallback(private val fragment: SearchFragment, private val imageURL: String, private val viewHolder: AssetViewHolder) : (Bitmap?, FuelError?) -> Unit {
        override fun invoke(imageBitmap: Bitmap?, error: FuelError?) {
            // On failure nothing is cached and the image view keeps its current state.
            if (imageBitmap == null) return
            fragment.imageCache.put(imageURL, imageBitmap)
            // When the fragment has no activity, the bitmap is cached but not shown. Nor is it
            // shown when the holder now waits for another row's image.
            fragment.activity?.runOnUiThread {
                if (viewHolder.imageView.tag != imageURL) return@runOnUiThread
                viewHolder.imageView.setImageBitmap(null)
                viewHolder.imageView.setImageBitmap(imageBitmap)
                viewHolder.imageView.visibility = View.VISIBLE
            }
        }
    }
