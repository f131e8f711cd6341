package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.views.FieldViewHolder

internal class FocusNextFieldAction4(
        private val adapter: AssetActivity.RecyclerViewAdapter,
        private val activity: AssetActivity,
        private val holder: FieldViewHolder,
        private val position: Int
) : () -> Unit {
    /**
     * The position is the one captured here, even if the holder is later rebound.
     */
    override fun invoke() {
        adapter.focusNextField(activity.recyclerView, holder.field, position)
    }
}
