/*
 * A row holder for an image field. It looks up the card background and the image view once when it
 * is built. Its color setup paints only the card, using the named field background color.
 */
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
    val imageView: ImageView = view.findViewById(R.id.image_view)

    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "FieldBackground"))
    }
}
