/*
 * Wraps a footer row's delete button: one click listener is attached in init and forwards each
 * click to whatever callback was last passed to setActionListener.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName

class AssetFooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val deleteButton = view.findViewById<Button>(R.id.delete_button)

    /**
     * Null until setActionListener is called, so clicks before then do nothing.
     */
    private var actionListener: (() -> Unit)? = null

    fun getDeleteButton(): Button = deleteButton

    fun setActionListener(listener: () -> Unit) { actionListener = listener }

    /**
     * Reads actionListener at click time, so replacing the listener later takes effect.
     */
    init {
        this.deleteButton.setOnClickListener {
            this.actionListener?.invoke()
        }
    }

    fun setupColorsForView(context: Context) {
        // Colors
        this.deleteButton.setTextColor(getColorWithName(context, "FieldPlaceholder"))
    }
}
