package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName

class ImageFieldViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val bgView: CardView = view.findViewById(R.id.bg_view)
    // Read both as a property and as getImageView(); the property getter is renamed on the JVM so
    // the function does not clash with it.
    @get:JvmName("imageViewProperty") val imageView: ImageView = view.findViewById(R.id.image_view)

    fun getImageView(): ImageView = imageView

    /**
     * Only the card background follows the theme color. The image itself is left untinted.
     */
    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "FieldBackground"))
    }
}
