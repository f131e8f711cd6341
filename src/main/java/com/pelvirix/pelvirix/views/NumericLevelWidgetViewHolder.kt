/*
 * Holds a list row that shows a field name and a value, with increment and decrement buttons, on a
 * brand-colored card. Each button's taps go to its own replaceable callback. The holder never
 * changes the value label on a tap, so showing a new value is left to whoever handles those
 * callbacks through getValueLabel.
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

class NumericLevelWidgetViewHolder(view: View): RecyclerView.ViewHolder(view) {

    val bgView: CardView = view.findViewById(R.id.bg_view)
    val incrementButton: Button = view.findViewById(R.id.increment_button)
    val decrementButton: Button = view.findViewById(R.id.decrement_button)
    /**
     * The icons are separate views from the buttons, and setupColorsForView recolors only the
     * icons.
     */
    val incrementIcon: View = view.findViewById(R.id.increment_icon)
    val decrementIcon: View = view.findViewById(R.id.decrement_icon)
    private val fieldLabel: TextView = view.findViewById(R.id.field_label)
    private val valueLabel: TextView = view.findViewById(R.id.value_label)

    /**
     * Each listener stays null until its setter runs, so earlier taps are ignored; calling a
     * setter again replaces the previous callback.
     */
    private var incrementListener: (() -> Unit)? = null
    private var decrementListener: (() -> Unit)? = null

    fun getFieldLabel(): TextView = fieldLabel
    fun getValueLabel(): TextView = valueLabel

    fun setIncrementListener(listener: () -> Unit) { incrementListener = listener }
    fun setDecrementListener(listener: () -> Unit) { decrementListener = listener }

    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(context.getColorWithName("BrandPrimary"))

        fieldLabel.setTextColor(context.getColorWithName("White"))
        valueLabel.setTextColor(context.getColorWithName("White"))

        // mutate() gives each icon its own drawable state, so the white filter does not spread to
        // other views that share that drawable resource.
        incrementIcon.background?.mutate().setColorFilter(context.getColorWithName("White"), null)
        decrementIcon.background?.mutate().setColorFilter(context.getColorWithName("White"), null)
    }

    init {
        incrementButton.setOnClickListener {
            incrementListener?.invoke()
        }

        decrementButton.setOnClickListener {
            decrementListener?.invoke()
        }
    }
}
