/*
 * A row holder for a list footer: it binds nothing, and its color setup does nothing.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun setupColorsForView(context: Context) {
    }
}
