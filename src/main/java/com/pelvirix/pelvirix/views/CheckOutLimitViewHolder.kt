package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName

public class CheckOutLimitViewHolder : RecyclerView.ViewHolder {
    public val bgView: CardView
    public val label: TextView

    constructor(view: View) : super(view) {
        bgView = view.findViewById(R.id.bg_view)
        label = view.findViewById(R.id.label)
    }

    public fun setupColorsForView(context: Context) {
        // The card takes the brand colour, so white text is used for contrast.
        bgView.setCardBackgroundColor(getColorWithName(context, "BrandPrimary"))
        label.setTextColor(getColorWithName(context, "White"))
    }
}
