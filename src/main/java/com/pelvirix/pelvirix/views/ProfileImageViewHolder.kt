/*
 * Holds the views of a profile picture row: a card behind the image, the image itself, an initial
 * label and an edit button. setupColorsForView gives the card, its background filter and the image
 * backdrop the same named color, so any transparent part of the image shows that color, then sets
 * the text colors.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter

class ProfileImageViewHolder(view: View): RecyclerView.ViewHolder(view) {

    var profileImageBg: CardView = view.findViewById(R.id.profile_image_bg)
    var profileImageView: ImageView = view.findViewById(R.id.profile_image_view)
    var initialLabel: TextView = view.findViewById(R.id.initial_label)
    var editButton: Button = view.findViewById(R.id.edit_image_button)

    fun setupColorsForView(context: Context) {
        profileImageBg.setCardBackgroundColor(context.getColorWithName("PrimaryDecoration"))

        profileImageView.setBackgroundColor(context.getColorWithName("PrimaryDecoration"))

        profileImageBg.background?.mutate().setColorFilter(context.getColorWithName("PrimaryDecoration"), null)

        initialLabel.setTextColor(context.getColorWithName("BrandPrimary"))

        // Only the button's text color is set here; its background stays as inflated.
        editButton.setTextColor(context.getColorWithName("PrimaryBackground"))
    }
}
