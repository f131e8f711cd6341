/*
 * Binds a list of organization maps to spinner rows. It reuses a recycled row when one is given
 * and inflates list_item_spinner only otherwise. It then rewrites the label text and color on
 * every call, so a reused row never keeps stale text.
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
 * Spinner rows for the available organizations, each showing its "name". Row n is
 * organizations[n].
 */
class OrganizationSpinnerAdapter(private val context: Context, private val organizations: List<Map<String, Any>>) : BaseAdapter() {

    override fun getCount(): Int = organizations.size

    override fun getItem(position: Int): Any = organizations[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_spinner, parent, false)
        val label = view.findViewById<TextView>(R.id.label)
        // A missing or non-String "name" gives null, which leaves the label empty instead of
        // throwing.
        label.text = organizations[position]["name"] as? String
        label.setTextColor(getColorWithName(context, "PrimaryText"))
        return view
    }
}
