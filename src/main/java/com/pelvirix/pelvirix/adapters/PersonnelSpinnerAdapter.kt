/*
 * Builds spinner rows for choosing a person by placing two fixed rows ahead of the personnel list,
 * shifting each list index by two. A null list still yields both fixed rows. Each call resets both
 * text and color, since a recycled view may have shown a different kind of row.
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
 * Spinner rows for picking a person: row 0 is the placeholder, row 1 creates a new person, and row
 * n shows the "name" of personnel[n - 2]. The placeholder row has no item, which FieldViewHolder
 * reads as no selection.
 */
class PersonnelSpinnerAdapter(private val context: Context, private val personnel: List<Map<String, Any>>?) : BaseAdapter() {

    override fun getCount(): Int = (personnel?.size ?: 0) + 2

    /**
     * Row 1 returns the label string rather than a map. For example, with two people, rows 2 and 3
     * return personnel[0] and personnel[1].
     */
    override fun getItem(position: Int): Any? = when (position) {
        0 -> null
        1 -> CREATE_NEW_TEXT
        else -> personnel?.get(position - 2)
    }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_spinner, parent, false)
        val label = view.findViewById<TextView>(R.id.label)
        when (position) {
            0 -> {
                label.text = PLACEHOLDER_TEXT
                label.setTextColor(getColorWithName(context, "FieldPlaceholder"))
            }
            1 -> {
                label.text = CREATE_NEW_TEXT
                label.setTextColor(getColorWithName(context, "PrimaryText"))
            }
            else -> {
                // The label is empty if the list is null or the entry lacks a String "name".
                label.text = personnel?.get(position - 2)?.get("name") as? String
                label.setTextColor(getColorWithName(context, "PrimaryText"))
            }
        }
        return view
    }

    companion object {
        private const val PLACEHOLDER_TEXT = "Select a Person"
        private const val CREATE_NEW_TEXT = "Create a New Person"
    }
}
