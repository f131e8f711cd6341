/*
 * Fills spinner rows with the display text of each type map. It reuses a recycled row when given
 * one and inflates list_item_spinner otherwise, setting both label and color on every call.
 */
package com.pelvirix.pelvirix.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName

/**
 * Spinner rows for the available types, each showing its "display" text. Row n is types[n].
 */
class TypeSpinnerAdapter(private val context: Context, private val types: List<Map<String, String>>) : BaseAdapter() {

    override fun getCount(): Int = types.size

    override fun getItem(position: Int): Any = types[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_spinner, parent, false)
        val label = view.findViewById<TextView>(R.id.label)
        // A type without a "display" key yields null, which shows as an empty label.
        label.text = types[position]["display"]
        label.setTextColor(getColorWithName(context, "PrimaryText"))
        return view
    }
}
