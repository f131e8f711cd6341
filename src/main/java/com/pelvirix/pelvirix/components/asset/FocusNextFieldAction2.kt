package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.views.FieldViewHolder

internal class FocusNextFieldAction2(
        private val adapter: AssetActivity.RecyclerViewAdapter,
        private val activity: AssetActivity,
        private val holder: FieldViewHolder,
        private val position: Int
) : () -> Unit {
    /**
     * recyclerView comes from the activity at call time; the field and position come from this
     * action.
     */
    override fun invoke() {
        adapter.focusNextField(activity.recyclerView, holder.field, position)
    }
}
