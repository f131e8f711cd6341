package com.pelvirix.pelvirix.components.shared

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.hideKeyboard

open class BaseRecyclerViewAdapter(val context: Activity): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is a layout resource ID, taken from getItemViewType.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return BaseViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        // With enumerate true and a null holder, subclasses must return a layout ID without
        // touching the holder. The default 0 is not a layout.
        return setupEnumerateView(null, position, true)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        setupEnumerateView(holder, position, false)
    }

    /**
     * Function that contains a switch statement that is either passed
     * a view holder or an integer, if enumerate is set to true
     * @param holder The relevant view holder to configure
     * @param position The position of the cell in the adapter
     * @param enumerate Whether to only return a view id
     * @return layoutID
     */
    open fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
        return 0
    }

    /**
     * Predefined functionality for dealing with next buttons
     * @param recycler the relevant recycler view to scroll to next position
     * @param field the field that is current active
     * @param position the position in the recyclerview
     */
    fun focusNextField(recycler: RecyclerView?, field: EditText, position: Int) {
        // Scrolling first brings the next row into layout so focusSearch can find it.
        recycler?.scrollToPosition(position + 1)
        val nextField = field.focusSearch(View.FOCUS_DOWN)

        val receivingField =
            if(nextField is EditText) nextField
            else nextField?.findViewById<EditText>(R.id.field)

        // With no enabled next field, the keyboard is closed and focus is dropped.
        if(receivingField == null || !receivingField.isEnabled) {
            context.hideKeyboard()
            context.currentFocus?.clearFocus()
        } else {
            receivingField.requestFocus()
        }
    }

    override fun getItemCount(): Int {
        return 0
    }

    inner class BaseViewHolder(view: View): RecyclerView.ViewHolder(view)

}
