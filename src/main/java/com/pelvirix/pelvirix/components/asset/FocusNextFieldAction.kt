/*
 * Calls the adapter's focusNextField with the activity's recyclerView and holder.field, both read
 * when invoked, and with the position fixed at construction.
 */
package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.views.FieldViewHolder

internal class FocusNextFieldAction(
        private val adapter: AssetActivity.RecyclerViewAdapter,
        private val activity: AssetActivity,
        private val holder: FieldViewHolder,
        private val position: Int
) : () -> Unit {
    override fun invoke() {
        adapter.focusNextField(activity.recyclerView, holder.field, position)
    }
}
