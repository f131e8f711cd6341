/*
 * Holds one activity row's card, dividers, label texts and value texts, looked up once when the
 * holder is built so binding code can reuse them. setupColorsForView then applies named theme
 * colours from the given context: label texts, value texts and dividers each get their own colour.
 * Nothing here sets text.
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

class AssetActivityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The type is inferred from the generic findViewById call rather than declared.
     */
    val bgView = view.findViewById<CardView>(R.id.bg_view)

    val divider1: View = view.findViewById(R.id.divider_1)
    val divider2: View = view.findViewById(R.id.divider_2)

    val actionLabel: TextView = view.findViewById(R.id.action_label)
    val userLabel: TextView = view.findViewById(R.id.user_label)
    val dateLabel: TextView = view.findViewById(R.id.date_label)

    val actionField: TextView = view.findViewById(R.id.action_field)
    val userField: TextView = view.findViewById(R.id.user_field)
    val dateField: TextView = view.findViewById(R.id.date_field)

    fun setupColorsForView(context: Context) {
        // Colors
        this.bgView.setCardBackgroundColor(getColorWithName(context, "FieldBackground"))
        // mutate() gives this view its own drawable state, so the filter does not tint other views
        // sharing the same background resource.
        setColorFilter(this.bgView.background?.mutate(), getColorWithName(context, "FieldBackground"), null)

        this.actionLabel.setTextColor(getColorWithName(context, "SecondaryText"))
        this.userLabel.setTextColor(getColorWithName(context, "SecondaryText"))
        this.dateLabel.setTextColor(getColorWithName(context, "SecondaryText"))

        this.actionField.setTextColor(getColorWithName(context, "PrimaryText"))
        this.userField.setTextColor(getColorWithName(context, "PrimaryText"))
        this.dateField.setTextColor(getColorWithName(context, "PrimaryText"))

        this.divider1.setBackgroundColor(getColorWithName(context, "FieldPlaceholder"))
        this.divider2.setBackgroundColor(getColorWithName(context, "FieldPlaceholder"))

        // The alpha fades the FieldPlaceholder colour, so the dividers show lighter than that
        // colour itself.
        this.divider1.alpha = 0.3f
        this.divider2.alpha = 0.3f
    }
}
