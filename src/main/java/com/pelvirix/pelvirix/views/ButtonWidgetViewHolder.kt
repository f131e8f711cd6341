/*
 * Holds a card with one action button and forwards clicks to a callback that can be replaced after
 * construction; clicks do nothing until setActionListener is called. setupColorsForView tints the
 * card with BrandPrimary and the button text white.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.Button

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName

class ButtonWidgetViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val bgView = view.findViewById<CardView>(R.id.bg_view)
    private val actionButton = view.findViewById<Button>(R.id.action_button)

    private var actionListener: (() -> Unit)? = null

    /**
     * Gives access to the button while the field stays private; its click listener is already set
     * in init.
     */
    fun getActionButton(): Button = actionButton

    fun setActionListener(listener: () -> Unit) { actionListener = listener }

    init {
        actionButton.setOnClickListener {
            actionListener?.invoke()
        }
    }

    fun setupColorsForView(context: Context){
        bgView.setCardBackgroundColor(context.getColorWithName("BrandPrimary"))

        actionButton.setTextColor(context.getColorWithName("White"))
    }
}
