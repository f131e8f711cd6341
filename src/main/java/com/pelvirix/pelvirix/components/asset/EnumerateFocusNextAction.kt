package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.views.FieldViewHolder

/**
 * Binds this row's position and holder so focusNextField starts from its field.
 */
internal class EnumerateFocusNextAction(
    private val activity: AssetActivity,
    private val adapter: AssetActivity.RecyclerViewAdapter,
    private val position: Int,
    private val holder: FieldViewHolder
) : () -> Unit {
    override fun invoke() {
        adapter.focusNextField(activity.recyclerView, holder.field, position)
    }
}
