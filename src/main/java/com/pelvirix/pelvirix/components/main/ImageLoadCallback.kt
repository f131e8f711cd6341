package com.pelvirix.pelvirix.components.main

import android.graphics.Bitmap
import android.view.View

import com.github.kittinunf.fuel.core.FuelError
import com.pelvirix.pelvirix.views.AssetViewHolder

import kotlin.jvm.internal.Ref

/**
 * Stores a loaded bitmap in the fragment's imageCache under the URL, then shows it in the view
 * holder.
 */
internal class ImageLoadCallback(private val fragment: SearchFragment, private val imageURL: Ref.ObjectRef<String>, private val viewHolder: AssetViewHolder) : (android.graphics.Bitmap?, com.github.kittinunf.fuel.core.FuelError?) -> Unit {
        override fun invoke(imageBitmap: Bitmap?, error: FuelError?) {
            // On failure nothing is cached and the image view keeps its current state.
            if (imageBitmap == null) return
            this@ImageLoadCallback.fragment.imageCache.put(this@ImageLoadCallback.imageURL.element, imageBitmap)
            // When the fragment has no activity, the bitmap is cached but not shown. Nor is it
            // shown when the holder now waits for another row's image.
            this@ImageLoadCallback.fragment.activity?.runOnUiThread {
                if (this@ImageLoadCallback.viewHolder.imageView.tag != this@ImageLoadCallback.imageURL.element) return@runOnUiThread
                this@ImageLoadCallback.viewHolder.imageView.setImageBitmap(null)
                this@ImageLoadCallback.viewHolder.imageView.setImageBitmap(imageBitmap)
                this@ImageLoadCallback.viewHolder.imageView.visibility = View.VISIBLE
            }
        }
    }
