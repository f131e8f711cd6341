/*
 * Holds the views of a list footer row with one action button and sets their colors by name. Taps
 * on the button go to a callback that the adapter can supply or replace at any time.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter

class NewAssetFooterViewHolder(view: View): RecyclerView.ViewHolder(view) {

    /**
     * Stays null until setActionListener runs, so taps before then do nothing.
     */
    private var actionListener:(() -> Unit)? = null

    fun setActionListener(listener: () -> Unit) { actionListener = listener }

    val bgView: CardView = view.findViewById(R.id.bg_view)
    val actionButton: Button = view.findViewById(R.id.action_button)
    val label: TextView = view.findViewById(R.id.label)

    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(context.getColorWithName("FieldBackground"))
        bgView.background?.mutate().setColorFilter(context.getColorWithName("FieldBackground"), null)
        actionButton.background?.mutate().setColorFilter(context.getColorWithName("BrandPrimary"), null)

        label.setTextColor(context.getColorWithName("White"))
    }

    /**
     * This runs after the property initializers above, so actionButton is already bound. The
     * handler reads actionListener at tap time, so a listener set later still takes effect.
     */
    init {
        actionButton.setOnClickListener {
            actionListener?.invoke()
        }
    }
}
