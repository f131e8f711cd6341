package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.views.FieldViewHolder

internal class FocusNextFieldAction3(
        private val adapter: AssetActivity.RecyclerViewAdapter,
        private val activity: AssetActivity,
        private val holder: FieldViewHolder,
        private val position: Int
) : () -> Unit {
    /**
     * Delegates to the adapter using the activity's recyclerView as read when this runs.
     */
    override fun invoke() {
        adapter.focusNextField(activity.recyclerView, holder.field, position)
    }
}
