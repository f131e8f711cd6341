/*
 * Holds the single text label of a settings list footer and sets its color by name.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName

class SettingsFooterViewHolder(view: View): RecyclerView.ViewHolder(view) {

    val detailLabel: TextView = view.findViewById(R.id.detail_label)

    fun setupColorsForView(context: Context) {
        detailLabel.setTextColor(context.getColorWithName("SecondaryText"))
    }
}
