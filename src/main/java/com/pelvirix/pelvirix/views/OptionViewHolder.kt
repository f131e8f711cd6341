/*
 * Holds the views of a selectable option row (a title, a detail line and a check icon) and colors
 * them by name. Nothing here changes the check icon's visibility, so the caller decides when it
 * shows.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter

class OptionViewHolder(view: View): RecyclerView.ViewHolder(view) {

    val bgView: CardView = view.findViewById(R.id.bg_view)
    val primaryLabel: TextView = view.findViewById(R.id.primary_label)
    val detailLabel: TextView = view.findViewById(R.id.detail_label)
    val checkIcon: View = view.findViewById(R.id.check_icon)

    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(context.getColorWithName("FieldBackground"))
        // The card gets the color twice: once directly and once through a filter on its mutated
        // background drawable.
        bgView.background?.mutate().setColorFilter(context.getColorWithName("FieldBackground"), null)

        primaryLabel.setTextColor(context.getColorWithName("PrimaryText"))
        detailLabel.setTextColor(context.getColorWithName("SecondaryText"))

        // The check icon shares the detail text's color name, so both change together.
        checkIcon.background?.mutate().setColorFilter(context.getColorWithName("SecondaryText"), null)
    }
}
