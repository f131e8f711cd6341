package com.pelvirix.pelvirix.components.personnel

import com.pelvirix.pelvirix.views.FieldViewHolder

/**
 * Moves focus past this row's field, using the position fixed at construction.
 */
class EnumerateFocusNext(private val adapter: CreatePersonnelActivity.RecyclerViewAdapter, private val activity: CreatePersonnelActivity, private val holder: FieldViewHolder, private val position: Int ): Function0<Unit> {
    override fun invoke() {
        adapter.focusNextField(activity.recyclerView, holder.field, position)
    }

}
