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
 * Spinner rows for a choice input: row 0 is the placeholder, and row n shows the "value" of
 * choices[n - 1]. The placeholder row has no item, which FieldViewHolder reads as no selection.
 */
class PropertySpinnerAdapter(private val context: Context, private val choices: List<*>, private val placeholder: String) : BaseAdapter() {

    override fun getCount(): Int = choices.size + 1

    override fun getItem(position: Int): Any? = if (position == 0) null else choices[position - 1]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_spinner, parent, false)
        val label = view.findViewById<TextView>(R.id.label)
        if (position == 0) {
            label.text = placeholder
            label.setTextColor(getColorWithName(context, "FieldPlaceholder"))
        } else {
            label.text = (choices[position - 1] as? Map<*, *>)?.get("value") as? String
            label.setTextColor(getColorWithName(context, "PrimaryText"))
        }
        return view
    }
}
